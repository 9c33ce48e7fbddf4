package com.qihoo.h5game.hosts;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

import com.qihoo.h5game.util.Logger;

class PinnedHostnameVerifier extends AbstractVerifier {
	final String ip;
	final String host;
	final HttpExecutor executor;
	
	PinnedHostnameVerifier(HttpExecutor pExecutor,String pIp, String pHost){
		this.executor = pExecutor;
		this.ip  = pIp;
		this.host = pHost;
	}
	
	/**
    * Verifies against the original host name when the connection was made to its IP.
    * @param pHost the host name to verify.
    * @param cns CN hosts as specified in the server certificate.
    */
	@Override
	public void verify(String pHost, String[] cns, String[] subjectAlts) throws SSLException {
		String verifiedHost = pHost;
	    Logger.debug("HttpExecutor", "on verify host: " , verifiedHost , " ip: " , this.ip);
	    if(this.ip.equals(pHost)){
	    	verifiedHost = this.host;
	    }
	    Logger.debug("HttpExecutor", "parent verify host: " , verifiedHost , " ip: " , this.ip);

		verify(verifiedHost, cns, subjectAlts, true);
	}
}
