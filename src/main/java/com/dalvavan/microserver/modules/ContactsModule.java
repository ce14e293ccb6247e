/*
 * Serves an image from a content URI as PNG or JPEG bytes over GET. doRequest sends non-GET
 * requests a 405, and doGet accepts the command "image.<format>" in the second path segment and
 * answers anything else with 404. getImage reads the "uri", "quality", "width" and "height" query
 * parameters, decodes the bitmap through MediaStore, scales it if asked and compresses it. Any
 * failure in getImage returns null, which doGet turns into a 500.
 */
package com.dalvavan.microserver.modules;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import com.dalvavan.microserver.ARPLog;
import com.dalvavan.microserver.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * This  class handles the MicroServer module to handle media files
 * (the Extension module for MicroServer ).<br>
 */

public class ContactsModule extends AbstractExtensionModuleImpl {
    
    private static final String LOGTAG = "MS:MediaStoreModule";

    /* (non-Javadoc)
     * @see com.dalvavan.microserver.modules.AbstractExtensionModuleImpl#doRequest()
     */
    @Override
    public HttpResponse doRequest() {
        ARPLog.d(LOGTAG, "Contacts module started.");
        HttpResponse response;
        if (isGetMethod()) {
            response = doGet();
        } else {
            ARPLog.d(LOGTAG, "Unsupport http method. (" + mRequestInfo.getMethod() + ")");
            response = createResponse(405 /* Method Not Allowed */, null, null);
        }
        return response;
    }
    
    private HttpResponse doGet() {
        HttpResponse response = null;
        Uri uri = Uri.parse(mRequestInfo.getUri());
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() > 1) {
            String cmd = pathSegments.get(1);
            if (cmd.matches("image\\..+")) {
                // The format is the text after the last dot, e.g. "image.jpeg" gives "jpeg".
                String format = cmd.substring(cmd.lastIndexOf('.') + 1);
                byte[] body = getImage(format);
                if(body != null) {
                    response = createResponse(200, null, body);
                }
                else {
                    response = createResponse(500, null, null);
                }
            }
            else {
                ARPLog.e(LOGTAG, "Unsupported command. (" + cmd + ")");
                response = createResponse(404 /* Not Found */, null, null);
            }
        }
        else {
            ARPLog.e(LOGTAG, "Command is not specified.");
            response = createResponse(404 /* Not Found */, null, null);
        }
        return response;
    }
    
    /**
     * Checks run in a fixed order, quality, then format, then uri, each logging and returning null
     * on failure before any image is read.
     */
    private byte[] getImage(String format) {
        byte[] ret = null;
        String imageUri = mRequestInfo.getQuery("uri");
        // Without a quality parameter the image is compressed at 100; a non-number returns null.
        int quality = 100;
        if(mRequestInfo.getQuery("quality") != null) {
            try {
                quality = Integer.parseInt(mRequestInfo.getQuery("quality"));
            } catch (NumberFormatException e) {
                ARPLog.e(LOGTAG, "Quality is invalid. (" + mRequestInfo.getQuery("quality") + ")");
                return ret;
            }
        }
        Bitmap.CompressFormat compressFormat;
        if(format.equals("png")) {
            compressFormat = Bitmap.CompressFormat.PNG;
        }
        else if (format.equals("jpg") || format.equals("jpeg")) {
            compressFormat = Bitmap.CompressFormat.JPEG;
        }
        else {
            ARPLog.e(LOGTAG, "Compress format is invalid. (" + format + ")");
            return ret;
        }
        if(imageUri == null) {
            ARPLog.e(LOGTAG, "Image uri is not specified.");
            return ret;
        }
        try {
            // Width and height are parsed only after decoding, and their NumberFormatException is
            // caught together with the I/O errors below.
            Bitmap orgBitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), Uri.parse(imageUri));
            if(orgBitmap == null) {
                ARPLog.e(LOGTAG, "Image could not be decoded. (" + imageUri + ")");
                return ret;
            }
            int orgWidth = orgBitmap.getWidth();
            int orgHeight = orgBitmap.getHeight();
            // Each missing dimension keeps the original size, so giving only width stretches or
            // squeezes the image horizontally.
            int resizeWidth = orgWidth;
            int resizeHeight = orgHeight;
            if(mRequestInfo.getQuery("width") != null) {
                resizeWidth = Integer.parseInt(mRequestInfo.getQuery("width"));
            }
            if(mRequestInfo.getQuery("height") != null) {
                resizeHeight = Integer.parseInt(mRequestInfo.getQuery("height"));
            }
            Bitmap resizedBitmap = orgBitmap;
            // Scaling happens only when a dimension differs; e.g. 400x200 with width=200 scales by
            // 0.5 and 1.0 to give 200x200.
            if(orgWidth != resizeWidth || orgHeight != resizeHeight) {
                Matrix matrix = new Matrix();
                matrix.postScale(((float)resizeWidth) / ((float)orgWidth), ((float)resizeHeight) / ((float)orgHeight));
                resizedBitmap = Bitmap.createBitmap(orgBitmap, 0, 0, orgWidth, orgHeight, matrix, true);
            }
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // Bitmap.compress ignores quality for PNG, which is lossless.
            resizedBitmap.compress(compressFormat, quality, outStream);
            ret = outStream.toByteArray();
        } catch (FileNotFoundException e) {
            ARPLog.e(LOGTAG, "File not found. (" + imageUri + ")");
        } catch (IOException e) {
            ARPLog.e(LOGTAG, "IOException.");
        } catch (NumberFormatException e) {
            ARPLog.e(LOGTAG, "Width or height is invalid.");
        }
        return ret;
    }
}
