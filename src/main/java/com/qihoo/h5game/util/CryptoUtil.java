/*
 * Turns encrypted text back into plain text in up to three stages: URL decoding, Base64 decoding
 * through the SDK's own codec, and DES decryption in CBC mode with PKCS5 padding. Each stage
 * catches its own failure, logs it under "EncryptUtil" and returns null. The next stage turns a
 * null input into a null result, so callers only need to test the final value.
 */
package com.qihoo.h5game.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import com.qihoo.h5game.codec.Base64;

public class CryptoUtil {
    /**
	 * URL解码
	 */
	public static String urlDecode(String data) {
		String result = null;
		if (data != null && data.length() > 0) {
			try {
				result = URLDecoder.decode(data, "UTF-8");
			} catch (Exception e) {
				Logger.error("EncryptUtil", e.toString());
			}
		}

		return result;
	}
	
	/**
	 * 解码分三步，先URL解码，再Base64解码，最后DES解码，返回字符串
	 */
	public static String decryptUrlParam(String raw, String key) {
		String cipherText = urlDecode(raw);
		return decryptBytes(base64ToBytes(cipherText), key);
	}
	
	/**
	 * 解码(DES/CBC/PKCS5Padding)
	 */
	public static String decryptBytes(byte[] data, String key) {
		String result = null;
		if (data != null) {
			try {
				Cipher cipher = createCipher(key);
				byte[] sBytes = cipher.doFinal(data);
				// The decrypted bytes are read as UTF-8. A wrong key or corrupt input fails in
				// doFinal and ends here as null.
				result = new String(sBytes,"UTF-8");
			} 
			catch (Exception e) {
				Logger.error("EncryptUtil", e.toString());
			}
		}
		return result;
	}
	
	public static String decryptBase64(String cipherText, String key) {
        return decryptBytes(base64ToBytes(cipherText), key);
    }
      
	/**
	 * Base64解码
	 */
	public static byte[] base64ToBytes(String base64String) {		  
        byte[] bytes = null;
        if (base64String != null && base64String.length() > 0) {
          try {  
            // The flag value 2 goes to the codec unchanged. A null or empty string, or a decode
            // failure, yields null.
            return Base64.decode(base64String, 2);
          }  
          catch (Exception e) { 
        	Logger.error("EncryptUtil", e.toString());
          }
        }
        return bytes;     	  
	  }

    private static Cipher createCipher(String key) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException{
        Cipher cipher = null;
        
		// The key's UTF-8 bytes serve as both the DES key and the IV. DESKeySpec needs at least 8
		// bytes and CBC needs an IV of exactly 8, so a key of any other length throws here and
		// decryptBytes returns null.
		DESKeySpec dks = new DESKeySpec(key.getBytes("UTF-8"));
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey secretKey = keyFactory.generateSecret(dks);
		cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		IvParameterSpec param = new IvParameterSpec(key.getBytes("UTF-8"));
		cipher.init(Cipher.DECRYPT_MODE, secretKey, param);
        
		return cipher;
    }

}
