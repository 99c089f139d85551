/*
 * Serves files from a local directory over HTTP using NanoHTTPD. A request for "/" or an empty URI
 * gets a fixed greeting page. Any other URI is appended to dirRoot and streamed back with a MIME
 * type guessed from its name, and 404 is returned when the file cannot be opened. CreateFileServer
 * tries a run of consecutive ports and returns the first server that starts.
 */
package com.bg.ipcrenderer2;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

import org.apache.log4j.Logger;

public class FileHttpServer extends NanoHTTPD {
    private static final String REQUEST_ROOT="/";
        public static final String TAG=FileHttpServer.class.getSimpleName();

        private static Logger log4android = Logger.getLogger(FileHttpServer.class);

        /**
         * Kept because the value passed to super is not read back here; getPort returns it.
         */
        int port=0;
        /**
         * Joined directly with the request URI, e.g. "/sdcard/www" plus "/a/b.js" gives
         * "/sdcard/www/a/b.js", so no trailing separator is expected.
         */
        String dirRoot="";

        public FileHttpServer(){
                super(8080);
                this.port=8080;
        }
        public FileHttpServer(int port){
                super(port);
                this.port=port;
        }
        public FileHttpServer(String hostName,int port) {
                super(hostName,port);
                this.port=port;

        }

    public void setDirRoot(String dirRoot){
        this.dirRoot=dirRoot;
    }
    public String getDirRoot() {
        return dirRoot;
    }

    public int getPort() {
        return port;
    }

    @Override
        public Response serve(IHTTPSession session) {
            String clientName=session.getRemoteHostName();
            String clientAddr=session.getRemoteIpAddress();

                Log.i(TAG,"client:"+clientName+clientAddr);

        // Any other URI, including ones for directories, is handled as a file.
        if( REQUEST_ROOT.equals(session.getUri())||session.getUri().equals("")){
            return responseRootPage(session);
        }else{
            //match uri
            return  responseFile(session);
        }
        }

    public Response responseRootPage(IHTTPSession session) {
        String content ="<!DOCTYPER html><html><body>"
                + "<div>" + "Hello,RKTV!" + "</div>"
                + "</body></html>\n";
        return newFixedLengthResponse(content);
    }
        public Response responseFile(IHTTPSession session) {
            try {
                String fileName = session.getUri();
                Log.d(TAG, "responseFile:"+fileName);
                // reject paths that climb out of dirRoot
                for (String segment : fileName.split("/")) {
                    if (segment.equals("..")) {
                        return response404(session, null);
                    }
                }
                String fullPath=dirRoot+fileName;

                String mimeType = getMimeType(fullPath);
                FileInputStream inputStream=new FileInputStream(fullPath);
               // For a freshly opened FileInputStream, available() gives the bytes left in the
               // file, which is used as the fixed response length.
               return newFixedLengthResponse(Response.Status.OK, mimeType, inputStream, inputStream.available());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached when the file is missing, cannot be opened, or its length cannot be read.
            return  response404(session,null);
        }
    public Response response404(IHTTPSession session,String url) {
        String content ="Sorry,Can't Found "+url+" !";
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_HTML, "<!DOCTYPE html><html><body>" + content + "</body></html>\n");
    }





        /**
         * Uses URLConnection's name-based guess first. If that fails, it falls back on the suffix
         * after the last dot, e.g. "app.wasm" gives "application/wasm". Unknown or missing
         * suffixes give "application/octet-stream", and the comparison is case-sensitive.
         */
        public static String getMimeType(String url)
        {
            String guessedType = URLConnection.guessContentTypeFromName(url);
            if (guessedType == null || guessedType.equals(""))
            {
                String defaultType = "application/octet-stream";

                int dotLocation = url.lastIndexOf('.');
                if (dotLocation < 0)
                {
                    return defaultType;
                }
                String suffix = url.substring(dotLocation+1, url.length());
                if (suffix.equals("html"))
                    return "text/html";
                if (suffix.equals("js"))
                    return "text/javascript";
                if (suffix.equals("wasm"))
                    return "application/wasm";

                return defaultType;
            }
            else
            {
                return guessedType;
            }

        }



        /**
         * Tries ports startPort through startPort + maxCount - 1, e.g. 8080 with a count of 3
         * tries 8080, 8081 and 8082. Returns the first server that starts, or null if every
         * attempt throws or maxCount is not positive.
         */
        public static FileHttpServer CreateFileServer(String ip,int startPort,int maxCount){
                for(int i = 0; i < maxCount; i++){
                        int port=startPort+ i;
                        FileHttpServer fileHttpServer=new FileHttpServer(ip,port);
                        try {
                                fileHttpServer.start();
                                Log.d(TAG, "CreateFileServer ok on: " + port);
                                log4android.info("loopStartFileServer ok on: " + port);
                                return fileHttpServer;
                        } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "CreateFileServer exception: " + e.getMessage());
                                log4android.error("CreateFileServer exception:"+e.getMessage());
                        }
                }
                return null;
        }

}
