/*
 * Holds the result of one HttpRequest: status, expected and received byte counts, and either
 * parsed XML parameters or binary data. HttpRequest calls readHeaders, then writeData for each
 * chunk, then parseBody, which fills params for format 0 or bytes for an in-memory format 1 body
 * and then closes the output. A format 1 body with a file is appended to that file, and abort,
 * reset and finalization may delete the file depending on keepPartial.
 */
package com.meldetec.rutando.jg.download.guide;

import android.util.Log;
import android.util.Xml;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.XmlAttributes;
import com.meldetec.rutando.intro.JGUtilManager.MemoryManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpResponse {
    private int responseCode;
    /**
     * Expected body size; raised by writeData when more data arrives, and 0 when unknown.
     */
    private int totalLength;
    /**
     * -1 until known; after parsing it is 0 or the server's cod value, and for binary responses it
     * comes from the cr-response-error header.
     */
    private int errorCode;
    private boolean success;
    /**
     * Starts at the cr-response-offset header for binary responses, so progress counts bytes
     * already on disk.
     */
    private int bytesReceived;
    private int format;
    private OutputStream output;
    private byte[] bytes;
    private File file;
    private ParamMap params;
    /**
     * When true, reset and finalization keep a binary file; abort deletes it regardless.
     */
    private boolean keepPartial;

    HttpResponse(int format, File file)
    {
        this.format = format;
        this.file = file;
        responseCode = -1;
        errorCode = -1;
        success = false;
        keepPartial = false;
        bytes = null;
        params = null;
    }

    /**
     * The typed getters return the default before params are parsed, for binary responses, and
     * after the data is discarded.
     */
    public double getDouble(String key, double defaultValue)
    {
        return params!=null ? params.getDouble(key, defaultValue) : defaultValue;
    }

    public float getFloat(String key, float defaultValue)
    {
        return params!=null ? params.getFloat(key, defaultValue) : defaultValue;
    }

    public int getInt(String key, int defaultValue)
    {
        return params!=null ? params.getInt(key, defaultValue) : defaultValue;
    }

    public long getLong(String key, long defaultValue)
    {
        return params!=null ? params.getLong(key, defaultValue) : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        return params!=null ? params.getBoolean(key, defaultValue) : defaultValue;
    }

    public String getString(String key, String defaultValue)
    {
        return params!=null ? params.getString(key, defaultValue) : defaultValue;
    }

    public void abort()
    {
        closeOutput();
        discardData(true);
    }

    /**
     * Status 400 or above marks failure and returns before any output exists. Binary responses
     * take success from custom headers: a non-zero cr-response-error fails with that code, and
     * otherwise cr-response-valid 0 fails with code -1. The offset and size headers set the
     * totals, e.g. offset 1000 and size 3000 make 1000 of 4000 received.
     */
    void readHeaders(HttpURLConnection connection) throws IOException {
        responseCode = connection.getResponseCode();
        bytesReceived = 0;
        success = responseCode < 400;
        if (!success)
            return;

        totalLength = connection.getContentLength();
        // Binary responses carry their status in custom headers
        if (format==1)
        {
            errorCode = connection.getHeaderFieldInt("cr-response-error",0);
            if (errorCode==0)
            {
                success = connection.getHeaderFieldInt("cr-response-valid", 1)!=0;
                if (!success)
                    errorCode=-1;
            }
            else
                success = false;

            bytesReceived = connection.getHeaderFieldInt("cr-response-offset", bytesReceived);
            totalLength = bytesReceived + connection.getHeaderFieldInt("cr-response-size", totalLength);
        }

        // An unknown content length of -1 becomes 0, so the buffer capacity is never negative.
        if (totalLength<0)
            totalLength = 0;
        // Text bodies and binary bodies without a file are buffered in memory; a binary file is
        // opened in append mode so a resumed download adds to the bytes already there.
        if (format==0 || file==null)
            output = new ByteArrayOutputStream(totalLength);
        else
        {
            if (success)
                output = new FileOutputStream(file, true);
        }
    }

    public void setKeepPartial(boolean keep)
    {
        keepPartial = keep;
    }

    boolean writeData(byte[] buffer, int length)
    {
        // Raising totalLength keeps getProgress at or below 1 when the server sends more than it
        // announced.
        bytesReceived += length;
        if (bytesReceived>totalLength)
            totalLength = bytesReceived;
        try {
            output.write(buffer, 0, length);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public void closeOutput()
    {
        if (output!=null)
        {
            try {
                output.close();
            } catch (IOException e) {
                Log.e("vSiguenza","Can´t close response stream");
            }
            output = null;
        }
    }

    int getLength() {
        return totalLength;
    }

    int getErrorCode() {
        return errorCode;
    }

    public ParamMap getParams() {
        return params;
    }

    byte[] getBytes() {
        return bytes;
    }

    /**
     * Finalization deletes a binary file unless keepPartial is set.
     */
    @Override
    protected void finalize() throws Throwable {
        discardData(false);
        super.finalize();
    }

    int getResponseCode() {
        return responseCode;
    }

    boolean isSuccess() {
        return success;
    }

    /**
     * For format 0 the UTF-8 body must have the root element "respuesta", whose value attribute
     * gives success. Each child "param" with both id and value is stored under the lowercased id,
     * and reading stops at the first END_TAG that next() returns.
     */
    void parseBody()
    {
        if (format==0)
        {
            try {
                ByteArrayOutputStream byteOutput = (ByteArrayOutputStream)output;
                String text = byteOutput.toString("UTF-8");
                XmlPullParser parser = Xml.newPullParser();
                XmlAttributes atts = new XmlAttributes(parser);
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new StringReader(text));
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG,null,"respuesta");
                success = atts.getBoolean("value", false);

                params = new ParamMap();
                int event;
                String attValue, attName;
                while((event = parser.next())!=XmlPullParser.END_TAG)
                {
                    if (event!=XmlPullParser.START_TAG)
                        continue;
                    if (parser.getName().equals("param"))
                    {
                        attName = atts.getString("id", null);
                        if (attName!=null)
                        {
                            attValue = atts.getString("value", null);
                            if (attValue!=null)
                                params.put(attName.toLowerCase(), attValue);
                        }
                    }
                    atts.skip();
                }
                // On failure errorCode becomes the "cod" param, or -1 if it is absent.
                errorCode = success ? 0 : getInt("cod", -1);
            } catch (UnsupportedEncodingException e) {
                // A parse failure marks the response unsuccessful, so HttpRequest reports error 4.
                success = false;
                Log.e("vSiguenza","Can´t read response ByteArray");
            } catch (XmlPullParserException e) {
                success = false;
                Log.e("vSiguenza", "Can´t parse text response");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else
        {
            // A binary body with no file is copied out; on OutOfMemoryError bytes stays null and
            // twice the buffered size is requested from the memory manager.
            if (file==null)
                try {
                    bytes = ((ByteArrayOutputStream)output).toByteArray();
                } catch (OutOfMemoryError e) {
                    MemoryManager.getInstance().reclaim(((ByteArrayOutputStream) output).size() * 2);
                }
        }
        // The output is closed in every branch, which releases the file handle of a binary
        // download.
        closeOutput();
    }

    void reset()
    {
        discardData(false);
    }

    /**
     * Deletes a binary file when cancelled or when it is not being kept; bytes and params are
     * always dropped.
     */
    private void discardData(boolean isCancelled)
    {
        if (file!=null && format==1 && (isCancelled || !keepPartial))
        {
            if (file.exists() && !file.delete())
                Log.e("vSiguenza","Can´t delete binary file "+file);
        }
        bytes = null;
        params = null;
    }

    /**
     * Fraction of totalLength received, 0 when the length is unknown.
     */
    public float getProgress()
    {
        return totalLength>0 ? (float)bytesReceived / (float)totalLength : 0f;
    }
}
