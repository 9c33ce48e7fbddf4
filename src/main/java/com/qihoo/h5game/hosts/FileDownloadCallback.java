/*
 * Streams the body of an HTTP 200 response into the file at filePath and returns "success" or
 * "fail". HttpExecutor.downloadToFile creates it, and execute wraps the returned text in its
 * result JSON. The body is read through HttpHelper.getContentStream, so gzip responses are
 * inflated while they are written. When the response is not null but the status is not 200, the
 * copy throws, or the byte count falls short, the file at filePath is deleted. That includes a
 * file that existed before the call.
 */
package com.qihoo.h5game.hosts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;

import com.qihoo.h5game.util.Logger;

/**
 * The executor is stored but not consulted while handling a response.
 */
class FileDownloadCallback implements ResponseCallback {

	final String filePath;
	
	final HttpExecutor executor;
	
	FileDownloadCallback(HttpExecutor pExecutor,String pFilePath) {
		this.executor = pExecutor;
		this.filePath = pFilePath;
	}

	@Override
	public String handleResponse(HttpResponse pResp, int pStatusCode) {		
		// A null response returns this value without touching the file.
		String vRet = "fail";
		if(null != pResp) {
		
			boolean vSuccess = false;
			FileOutputStream os = null;
			InputStream is = null;
			// Any other status leaves vSuccess false, which deletes the target file below.
			if(pStatusCode == 200){
			    try {
			    	File oFile = new File(this.filePath);
			    	// A path with no parent directory makes getParentFile return null. The
			    	// resulting exception is caught, and the call reports fail.
			    	if(!oFile.exists()){
			    		File oDir = oFile.getParentFile();
			    		if(!oDir.exists()){
			    			oDir.mkdirs();
			    		}
			            oFile.createNewFile();
			    	}
				    // Opening without append truncates an existing file, so a re-download replaces
				    // the old contents.
				    os = new FileOutputStream(oFile);
				    byte[] bts = new byte[2048];
					is = HttpHelper.getContentStream(pResp.getEntity());
					int byteRead=0;
					long alreadyRead = 0;
					// The copy stops at the first read that returns zero or less; alreadyRead
					// counts the bytes actually written.
					while((byteRead=is.read(bts))>0){
						os.write(bts,0,byteRead);
						alreadyRead += byteRead;
					}
					
					// Example: with a Content-Length of 5000 and 4096 bytes written, the check
					// fails unless the stream was gzip. A length of -1 passes as soon as the end
					// of the stream is reached.
					long totalSize = pResp.getEntity().getContentLength();
					
					// 长度未知(-1)时读到流尾即完整；gzip流在流尾自行校验长度，其Content-Length是压缩后的长度
					if(alreadyRead == totalSize || totalSize < 0 || is instanceof GZIPInputStream) {
						vSuccess = true;
					}
				} catch(Exception oErr){
					Logger.error("", "HttpExecutor", oErr.toString());
				} finally{
					// Each stream is closed in its own try, so a failure closing one still lets
					// the other close.
					try{
						if(is!=null)
						is.close();
					} catch(IOException oErr){
						Logger.error("", "HttpExecutor", oErr.toString());
					}
					try{
						if(os != null){
							os.close();
						}
					} catch(IOException oErr){
						Logger.error("", "HttpExecutor", oErr.toString());
					}
				}
			}
			    
			if(vSuccess){
				vRet = "success";
			} else { //失败，文件不完整，删除文件
				try{
				   File oFile = new File(this.filePath);
				   if(oFile.exists()){
					   // A failed delete is ignored, and the result stays fail.
					   oFile.delete();
				   } 
				   
				} catch (Exception oError){
					
				}
			} 
		}
		// HttpExecutor.execute then passes this text on as content, so a download yields "success"
		// or "fail" inside the result JSON.
		return vRet;
	}

}
