package OblaLor.smtp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Encapsuliert den Inhalt einer Mail im Header, inkl. Inhaltsart und
 * Stream-Bearbeitung.
 */
public class Content {

    /**
     * These are transfer-encoding values, separate from the TYPE_ constants, which select how
     * toString builds the body.
     */
    protected static final int ENCODING_BASE64 = 0;
    protected static final int ENCODING_QUOTED_PRINTABLE = 1;
    private static final int TYPE_QUOTED_TEXT = 1;
    private static final int TYPE_BASE64_FILE = 2;
    private static final int TYPE_BASE64_BINARY = 3;

    protected HeadersContent objThisHeaders = new HeadersContent();
    private int intThisContentType;
    protected String strThisContent;
    protected byte[] abyteThisContent;
    protected File objThisFile;
    protected int intThisTransferEncoding;

    /** Array mit MIME-Typen. */
    protected static final String[][] MIME_MATRIX = {
        // Datei-Ext   MIME-Type
        { "pdf",       "application/pdf" },
        { "ps,eps",    "application/postscript" },
        { "xl,xla,xlb,xlc,xld,xlk,xll,xlm,xls,xlt,xlv,xlw",
                       "application/vnd.ms-excel" },
        { "pot,ppa,pps,ppt,pwz",
                       "application/vnd.ms-powerpoint" },
        { "doc,dot,wiz,wzs",
                       "application/msword" },
        { "mdb",       "application/x-msaccess" },
        { "gz,gzip,tgz", "application/x-gzip" },
        { "lha,lzh",   "application/x-lha" },
        { "tar",       "application/x-tar" },
        { "exe",       "application/x-msdownload" },
        { "js",        "application/x-javascript" },
        { "zip",       "application/zip" },
        { "mp3,mp2,mpga", "audio/mpeg" },
        { "wav",       "audio/x-wav" },
        { "gif",       "image/gif" },
        { "jpeg,jpe,jpg", "image/jpeg" },
        { "png",       "image/png" },
        { "bmp",       "image/x-windows-bmp" },
        { "css",       "text/css" },
        { "htm,html",  "text/html" },
        { "txt,csv,in,out,log", "text/plain; charset=ISO-8859-1" },
        { "java",      "text/x-java" },
        { "xml",       "text/xml" },
        { "bat,cmd",   "text/x-msdos" },
        { "mpeg,mpg,mpe,m2v,m1v,mpa",
                       "video/mpeg" },
        { "avi",       "video/msvideo" },
        { "qt,mov",    "video/quicktime" },
        { "",          "application/octet-stream" }
    };

    /**
     * Instanzierung des Contents.
     *
     * @param intType der Typ.
     */
    private Content(int intType) {
        this.intThisContentType = intType;
    }

    /**
     * Instanzierung, unter Benutzung der ISO-8859-15-Codierung und f&uuml;r
     * evt. auftretende Sonderzeichen wird die
     * <code>quoted-printable</code>-&Uuml;btragungs-Codierung eingesetzt.
     *
     * @param strText der Text-Inhalt.
     */
    public static Content text(String strText) {
        Content objTmp = new Content(TYPE_QUOTED_TEXT);
        // These header values must agree with the TYPE_QUOTED_TEXT branch of toString, which
        // encodes with encodeQuotedPrintable.
        objTmp.objThisHeaders.setContentType("text/plain; charset=\"iso-8859-15\"");
        objTmp.objThisHeaders.setContentTransferEncoding("quoted-printable");
        objTmp.intThisTransferEncoding = ENCODING_QUOTED_PRINTABLE;
        objTmp.objThisFile = null;
        objTmp.strThisContent = strText;
        return objTmp;
    }

    /**
     * Instanzierung eines Dateianhangs, wobei der Inhalt der Datei
     * generell als <code>base64</code>-codiert angesehen wird. Der
     * nach File.getName() ermittelte Filename wird als ContentType.Name,
     * ContentDisposition.FileName und als ContentDescription gesetzt.
     *
     * @param objFile das Datei-Objekt.
     */
    public static Content file(File objFile) {
        return file(objFile,null);
    }

    /**
     * Instanzierung eines Dateianhangs, wobei der Inhalt der Datei
     * generell als <code>base64</code>-codiert angesehen wird. Der bei null
     * nach File.getName() ermittelte Filename wird als ContentType.Name,
     * ContentDisposition.FileName und als ContentDescription gesetzt.
     *
     * @param objFile das Datei-Objekt.
     * @param strName Der Name der Datei.
     */
    public static Content file(File objFile, String strName) {
        Content objTmp = new Content(TYPE_BASE64_FILE);
        objTmp.objThisHeaders.setContentTransferEncoding("base64");
        objTmp.intThisTransferEncoding = ENCODING_BASE64;
        objTmp.objThisFile = objFile;
        // objFile must not be null when no name is given.
        if(strName==null) {
            strName = objFile.getName();
        }
        // The MIME type comes from the extension of objFile, never from strName.
        objTmp.objThisHeaders.setContentType(getMimeType(objFile),strName);
        objTmp.objThisHeaders.setContentDisposition(strName);
        objTmp.objThisHeaders.setContentDescription(strName);
        return objTmp;
    }

    /**
     * Instanzierung eines Dateianhangs, der nicht in einer Datei,
     * sondern im Speicher enthalten ist.
     *
     * @param strMimeType der MIME-Type.
     * @param abyteContent der BINARY-Inhalt.
     * @param strName Der Name des Anhangs (notwendig).
     */
    public static Content binary(String strMimeType, byte[] abyteContent, String strName) {
        // The name is required because it goes into the content type, disposition and description
        // headers.
        if(strName==null) throw new IllegalArgumentException();
        Content objTmp = new Content(TYPE_BASE64_BINARY);
        objTmp.objThisHeaders.setContentTransferEncoding("base64");
        objTmp.intThisTransferEncoding = ENCODING_BASE64;
        objTmp.abyteThisContent = abyteContent;
        // A null MIME type falls back to application/octet-stream.
        objTmp.objThisHeaders.setContentType((strMimeType==null ?
            "application/octet-stream" : strMimeType),strName);
        objTmp.objThisHeaders.setContentDisposition(strName);
        objTmp.objThisHeaders.setContentDescription(strName);
        return objTmp;
    }

    /**
     * Liefert diesen Content-Part wieder, INKL. Header-Lines.
     *
     * @return Der Part als String.
     */
    @Override
    public String toString() {
        return toString(true);
    }

    /**
     * Liefert diesen Content-Part wieder.
     *
     * @param boolShowHeaders Header versenden?
     * @return Der Part als String.
     */
    public String toString(boolean boolShowHeaders) {
        String strData;
        switch(intThisContentType) {
            case TYPE_BASE64_BINARY: {
                strData = Encodings.encodeBase64forEmail(abyteThisContent);
                break;
            }

            case TYPE_BASE64_FILE: { // Datei-Inhalt im Speicher Buffern...
                byte[] abyteData = null;
                try {
                    // The file is read again on every call, with 16777216 (16 MiB) as the limit
                    // argument. On an IOException the whole part is returned as null.
                    abyteData = Helpers.getFileContent(objThisFile, 16777216L);
                } catch (IOException io) {
                    return null;
                }
                strData = Encodings.encodeBase64forEmail(abyteData);
                break;
            }
            case TYPE_QUOTED_TEXT: {
                strData = Encodings.encodeQuotedPrintable(strThisContent);
                break;
            }
            default: {
                return null;
            }
        }
        StringBuffer strbTmp = new StringBuffer();
        if(boolShowHeaders) {
            strbTmp.append(objThisHeaders.toString());
        }
        // The body always ends with CRLF, with or without headers.
        strbTmp.append(strData).append("\r\n");
        return strbTmp.toString();
    }

    /**
     * Liefert den evt. vorhandenen Filename zurück.
     *
     * @return der Filename.
     */
    public String getFilename() {
        if(objThisFile==null) return null;
        return objThisFile.getAbsolutePath();
    }

    /**
     * Liefert den Mime-Type basierend auf der Dateiendung.
     *
     * @param objFile the file
     * @return this type
     */
    public static String getMimeType(File objFile) {
        String[] arrObjItems = Helpers.getFilenameParsed(objFile);
        // A file without extension matches no row and so gets the fallback row.
        String strExt = (arrObjItems[2].length() == 0) ? "" : arrObjItems[2].substring(1);
        for(int i=0;i<MIME_MATRIX.length;i++) {
            ArrayList arrObjSplitted = Helpers.split(MIME_MATRIX[i][0],",");
            if(arrObjSplitted==null) continue;
            Iterator objIt = arrObjSplitted.iterator();
            while(objIt.hasNext()) {
                // Extensions are compared ignoring case, and the first matching row wins.
                if(((String)objIt.next()).equalsIgnoreCase(strExt)) {
                    return MIME_MATRIX[i][1];
                }
            }
        }
        // The last row is the fallback and must stay last. With no match, application/octet-stream
        // is returned.
        return MIME_MATRIX[MIME_MATRIX.length-1][1];
    }
}
