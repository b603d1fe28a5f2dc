package com.drarano.framework.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.drarano.framework.log.Logger;

/**
 * Socket factory for TLS.
 *
 */
public class TlsSocketFactory extends SocketFactory {
	
	static Certificate primaryCert = null;
	static Certificate secondaryCert = null;
	SSLContext sslContext = null;
	String logTag ="MySSLSocketFactory";
	
	public enum ErrorCode{
		ERROR_PROTOCOL_NOT_SUPPORT,
		ERROR_CIPHER_NOT_SUPPORT,
	}
	
	public interface ErrorListener {  
        //To notify reply the error code 
        public void onError(ErrorCode errorCode);
    }  
	
	ErrorListener errorListener;
	
	public SSLSocketFactory createSocketFactory(Certificate primCert, Certificate secCert, final boolean isEnableCheckCert) {
		primaryCert = primCert;
		secondaryCert = secCert;
		X509TrustManager tm = new X509TrustManager() {

			private String findDnAttribute(String dn, String attr) {
				String[] dnItems = dn.split(",");
				for (String item : dnItems) {
					if (item.contains(attr)) {
						String[] vals = item.trim().split("=");
						if (vals[1] != null) {
							return vals[1].trim();
						}
					}
				}
				return "";
			}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}
		
			@Override
			public void checkServerTrusted(X509Certificate[] chain , String authType) throws CertificateException {
				boolean proper_cn = false; 
	
				if(isEnableCheckCert){
					
					boolean verified1 = false;
					boolean verified2 = false;
					
					if(primaryCert != null) {
						for(X509Certificate certificate : chain) {
							try {
								// verify sign by primary certificate
								if(primaryCert.getPublicKey().equals(certificate.getPublicKey()) ){
									certificate.verify(primaryCert.getPublicKey());
									// Checks that the certificate is currently valid.
									certificate.checkValidity();
									verified1 = true;
									Logger.debug(logTag, "TrustManager", "c1 checkd");
									break;
								}
								
							} catch(Exception e) {
								e.printStackTrace();
								
							}
						}							
					}
										
					if(!verified1) {
						// fall back to the secondary certificate
						if(secondaryCert != null) {
							for(X509Certificate certificate : chain) {
								try {
									// verify sign by secondary certificate
									if(secondaryCert.getPublicKey().equals(certificate.getPublicKey())) {
										
										certificate.verify(secondaryCert.getPublicKey());
										// Checks that the certificate is currently valid.
										certificate.checkValidity();	
										verified2 = true;
										Logger.debug(logTag, "TrustManager", "c2 checkd");
										break;
										
									}
								
								} catch(Exception e) {
									e.printStackTrace();
									
								}
							}							
						}
					}
					
					// neither certificate matched
					if(!verified1 && !verified2) {
						Logger.error(logTag, "TrustManager", "Certificate of server was different than expected signing certificate");
						throw new CertificateException("Certificate of server was different than expected signing certificate");
					}
					
					 for(int i = 0; i < chain.length; i++){ 
						try {
					        chain[i].checkValidity();
					    } catch (CertificateExpiredException e){
					    	Logger.error("MySSLSocketFactory", "checkServerTrusted", e.getMessage());
					        throw new CertificateExpiredException(e.getMessage());
					    } catch (CertificateNotYetValidException e) {
					    	Logger.error("MySSLSocketFactory", "checkServerTrusted", e.getMessage());
					        throw new CertificateNotYetValidException(e.getMessage());
					    }
					    chain[i].getExtendedKeyUsage();
					    chain[i].getSubjectDN();
					    String principal = chain[i].getSubjectX500Principal().getName();
					    // Verify whether the certificate is issued to Dlink.
					    proper_cn = false;
					    int partsCount=0;
					    String[] commonNameParts=findDnAttribute(principal, "CN").split("\\.");
					    partsCount = commonNameParts.length;
					    if (partsCount>2) {
							if(commonNameParts[partsCount-1].equals("com")){
								if(commonNameParts[partsCount-2].equals("mydlink")){
									proper_cn=true;
									break;
									
								}
							}else if(commonNameParts[partsCount-1].equals("cn")){
								if(commonNameParts[partsCount-2].equals("net")){
									if (commonNameParts[partsCount-3].equals("mydlink")){
										proper_cn=true;
										break;
									}
								}
							}
					    }	
				}
					    //Verify common name
					if (!proper_cn){
					    	throw new CertificateExpiredException("Certificate does not match.");
					    }
				}
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
		};

		// Create an SSLContext that uses the generated TrustManager
		try {
			
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { tm }, null);
			
		}catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		
		// Return a SocketFactory that uses the SSLContext
		return sslContext.getSocketFactory();
	}

    public SSLContext getSslContext()
    {
        return sslContext;
    }
    
	/**
	 * @related  javax.net.SocketFactory#createSocket(java.lang.String, int)
	 */
	@Override
	public Socket createSocket(String host, int port)
			throws IOException, UnknownHostException {
		SSLSocket socket = (SSLSocket)sslContext.getSocketFactory().createSocket(host, port);
		//enable the required protocols and ciphers
		try{
			socket = enableSecureProtocols(socket);
		}catch(Exception e){
			e.printStackTrace();
		}
		return socket;
	}

	/**
	 * @related  javax.net.SocketFactory#createSocket(java.lang.String, 
	 * int, java.net.InetAddress, int)
	 */
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost,
			int clientPort)
			throws IOException, UnknownHostException {
		SSLSocket socket = (SSLSocket)sslContext.getSocketFactory().createSocket(host, port, localHost, clientPort);
		//enable the required protocols and ciphers
		try{
			socket = enableSecureProtocols(socket);
		}catch(Exception e){
			e.printStackTrace();
		}
		return socket;
	}

	/**
	 * @related  javax.net.SocketFactory#createSocket(java.net.InetAddress, int)
	 */
	@Override
	public Socket createSocket(InetAddress host, int port)
			throws IOException {
		SSLSocket socket = (SSLSocket)sslContext.getSocketFactory().createSocket(host, port);
		//enable the required protocols and ciphers
		try{
			socket = enableSecureProtocols(socket);
		}catch(Exception e){
			e.printStackTrace();
		}
		return socket;
	}

	
	
	/**
	 * @related  javax.net.SocketFactory#createSocket(java.net.InetAddress, 
	 * int, java.net.InetAddress, int)
	 */
	@Override
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException {
		SSLSocket socket = (SSLSocket)sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
		//enable the required protocols and ciphers
		try{
			socket = enableSecureProtocols(socket);
		}catch(Exception e){
			e.printStackTrace();
		}
		return socket;
	}

	
	private SSLSocket enableSecureProtocols(SSLSocket socket) throws Exception{
		
		if(socket!=null){
			String[] mySupportedProtocols={"TLSv1.1","TLSv1.2"};
			//list of protocols or cipher this application required.(means if the protocol or cipher are not exist, we need to alert and set "failure").
			String[] mySupportedCiphers={"SSL_RSA_WITH_3DES_EDE_CBC_SHA","SSL_RSA_WITH_RC4_128_MD5"};
			//list of ciphers this application required.(means if the protocol or cipher are not exist, we need to alert and set "failure").
			List<String> existSupportedProtocols=new ArrayList<String>(Arrays.asList(socket.getSupportedProtocols()));
			//get supported and enable protocol list on current socket 
			List<String> existSupportedCiphers=new ArrayList<String>(Arrays.asList(socket.getSupportedCipherSuites()));
			//get supported and enable ciphers list on current socket 
			List<String> existEnableProtocols=new ArrayList<String>(Arrays.asList(socket.getEnabledProtocols()));
			//get supported and enable protocol list on current socket 
			List<String> existEnableCiphers=new ArrayList<String>(Arrays.asList(socket.getEnabledCipherSuites()));
			//get supported and enable ciphers list on current socket 
			List<String> needAppendProtocols=new ArrayList<String>();
			//list of protocols this application nee append along side with previous protocols.
			List<String> needAppendCiphers=new ArrayList<String>();
			//list of ciphers this application nee append along side with previous supported ciphers.
			
			int pos=0;
			for(String prot: mySupportedProtocols){
				pos++;
				if(!existSupportedProtocols.contains(prot)){
					if(pos==mySupportedProtocols.length){
						if(errorListener!=null){
							errorListener.onError(ErrorCode.ERROR_PROTOCOL_NOT_SUPPORT);
						}
						return socket;
					}
				}
			}
			pos=0;
			//check support ciphers
			for(String ciph: mySupportedCiphers){
				pos++;
				if(!existSupportedCiphers.contains(ciph)){
					if(pos==mySupportedCiphers.length){
						// cipher not support alert and return.
						if(errorListener!=null){
							errorListener.onError(ErrorCode.ERROR_CIPHER_NOT_SUPPORT);
						}
						return socket;
					}
				}
			}
			//check to see if the protocols are already enable. if not. insert to list for later append.
			for(int i=0;i<mySupportedProtocols.length;i++){
				
				if(existSupportedProtocols.contains(mySupportedProtocols[i])){
					if(!existEnableProtocols.contains(mySupportedProtocols[i])){
						needAppendProtocols.add(mySupportedProtocols[i]);
						
					}
				}
				
			}
			
			//check to see if the ciphers are already enable. if not. insert to list for later append.
			for(int i=0;i<mySupportedCiphers.length;i++){
				if(existSupportedCiphers.contains(mySupportedCiphers[i])){
					if(!existEnableCiphers.contains(mySupportedCiphers[i])){
						needAppendCiphers.add(mySupportedCiphers[i]);
					}
				}
			}
			
			//update enable protocol and cipher on this socket.
			for(String newProt:needAppendProtocols){
				existEnableProtocols.add(newProt);
			}
			
			for(String nCiph: needAppendCiphers){
				existEnableCiphers.add(nCiph);
			}
			//set enable protocols and ciphers back to socket.
			socket.setEnabledProtocols(existEnableProtocols.toArray(new String[existEnableProtocols.size()]));
			socket.setEnabledCipherSuites(existEnableCiphers.toArray(new String[existEnableCiphers.size()]));
		}
		
		return socket;
	}
		
}
