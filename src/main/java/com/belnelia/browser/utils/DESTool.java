/*
 * Encrypts and decrypts strings with single DES and writes the ciphertext as lowercase hex.
 * DESwrapToHexStr takes an 8-character string from Getpass.getPassword(8) and encrypts it under
 * the built-in key that the static block derives once from defaultPassword. It then builds the
 * payload key by encrypting defaultPassword under that string and returns "sessionHex|payloadHex".
 * DESunwrapFromHexStr recovers the string with the built-in key, rebuilds the same payload key and
 * decrypts the payload. The Inter helpers print a stack trace and return null on any failure.
 */
package com.belnelia.browser.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class DESTool {

	private static final String Algorithm = "DES";

	private static final String HEX = "0123456789ABCDEF";	
	private static final String keyPart1 = "79696";
	private static final String keyPart2 = "D7034";
	private static final String keyPart3 = "353638";
	
	/**
	 * The three parts join into 16 hex digits, which fromHex turns into 8 characters, the minimum
	 * DESKeySpec accepts.
	 */
	static String defaultPassword = fromHex(keyPart1 + keyPart2 + keyPart3);
	private static byte[] key = null;
	static {
		DESKeySpec desKeySpec = null;
		try {
			//开始使用DES算法提供初始化过程
			desKeySpec = new DESKeySpec(defaultPassword.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(Algorithm);
			SecretKey deskey = keyFactory.generateSecret(desKeySpec);
			key = deskey.getEncoded();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	

	public DESTool(){
		
	}
	
    static String toHex(String txt) {
        return toHex(txt.getBytes());
    }
    static String fromHex(String hex) {
        return new String(toByte(hex));
    }

    /**
     * Odd-length input drops its last digit, because len is the length divided by two.
     */
    static byte[] toByte(String hexString) {
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
        return result;
    }

    static String toHex(byte[] buf) {
    	if (buf != null) {
	        StringBuffer result = new StringBuffer(2*buf.length);
	        for (int i = 0; i < buf.length; i++) {
	            appendHex(result, buf[i]);
	        }
	        return result.toString();
    	} else {
    		return "";
    	}
    }
    /**
     * The shift keeps the sign, so the mask is needed: for byte 0xFF, b>>4 is -1 and -1&0x0f is
     * 15, which gives 'F'.
     */
    private static void appendHex(StringBuffer sb, byte b) {
        sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }

	/**
	 * DESKeySpec uses only the first 8 bytes of kpass. A shorter kpass makes it throw, which is
	 * swallowed here, so null is returned.
	 */
	byte[] getKey(String kpass){
		byte[] bs = null;
		try {
			DESKeySpec desKeySpec = new DESKeySpec(kpass.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(Algorithm);
			SecretKey deskey = keyFactory.generateSecret(desKeySpec); 
			bs = deskey.getEncoded();
		} catch (Throwable e) {
		}
		return bs;
	}

	public static String DESwrapToHexStr(String target){
		String tKey = Getpass.getPassword(8);
		String tKeyStr = DESwrapToHexStrInter(tKey, null);
		// The hex of this ciphertext is used as key text, so getKey reads only its first 8 hex
		// digits as key bytes.
		String tKeyStr1 = DESwrapToHexStrInter(defaultPassword, tKey);
		
		String endStr1 = DESwrapToHexStrInter(target, tKeyStr1);
		
		return tKeyStr + "|" + endStr1;
	}
	
	public static String DESwrapToHexStrInter(String target, String keyStr){
		String s;
		try {
			DESTool pbe = new DESTool();
			byte[] warps = pbe.DESwrap(target.getBytes("UTF-8"), keyStr);
			 s = BytesToHexStr(warps);
		} catch (Throwable e) {
			e.printStackTrace();
			 s = null;
		}
		return s;
	}

	
	public static void main(String[] args) {
		String src = "username=tester@mail.example&password=demo&time=" + (System.currentTimeMillis());
		System.out.println(src);
		
		System.out.println("->");
		String s = DESwrapToHexStr(src);
		System.out.println(s);
		
		System.out.println("->");
		s = DESunwrapFromHexStr("8514e76573637e305de974eb81f8c9f9|94b279bf92341d9d135f3ba7d7140653ec6e9ce43e6df9db4c0ced1560fa729da2a4500d1c2d1ebeaaad02b906e7e781c8186f74676b3831d762875f00a9e14c11823a8a7fd05675");	
		System.out.println(s);
	}

	public static void main1(String[] args) {
		String s = DESwrapToHexStr("username=tester&password=tester");
		System.out.println(s);
	}
	public static String DESunwrapFromHexStr(String encrypted) {
		// Without a '|', i is -1 and substring throws, and this method does not catch it.
		int i = encrypted.indexOf("|");
		String eK = encrypted.substring(0, i);
		String eStr = encrypted.substring(i + 1);
		String sKey = DESunwrapFromHexStrInter(eK, null);
		// Repeats the key derivation of DESwrapToHexStr; the same session string and the same
		// defaultPassword give the same payload key.
		String sKey1 = DESwrapToHexStrInter(defaultPassword, sKey);
		return DESunwrapFromHexStrInter(eStr, sKey1);
	}
	public static String DESunwrapFromHexStrInter(String encrypted, String keyStr) {
		String s;
		try {
			DESTool pbe = new DESTool();
			int i = encrypted.length()/2;
			byte[] wraped = HexStrToBytes(encrypted);

			 s = new String(pbe.DESunwrap(wraped, keyStr), "UTF-8");
		} catch (Throwable e) {
			e.printStackTrace();
			 s = null;
		}
		return s;
	}
	
	public byte[] DESwrap(byte[] input, String ckeyStr) throws Exception{
		SecretKey deskey;
		// without a key string the built-in default key is used
		if (ckeyStr != null) {
			deskey = new SecretKeySpec(getKey(ckeyStr), Algorithm);
		} else {
			deskey = new SecretKeySpec(key, Algorithm);
		}
		// "DES" alone selects the provider's default mode and padding, so the output is padded to
		// a multiple of 8 bytes.
		Cipher cipher = Cipher.getInstance(Algorithm);
    	cipher.init(Cipher.ENCRYPT_MODE, deskey);
    	
        byte[] cipherByte = cipher.doFinal(input);    

		return cipherByte;
	}
	
	/**
	 * 解密
	 */
	public byte[] DESunwrap(byte[] input, String ckeyStr) throws Exception{
		SecretKey deskey;
		// without a key string the built-in default key is used
		if (ckeyStr != null) {
			deskey = new SecretKeySpec(getKey(ckeyStr), Algorithm);
		} else {
			deskey = new SecretKeySpec(key, Algorithm);
		}
		Cipher cipher = Cipher.getInstance(Algorithm);        
		cipher.init(Cipher.DECRYPT_MODE, deskey);
        byte[] clearByte = cipher.doFinal(input);    

		return clearByte;
	}	

    private static void appendBytes(StringBuffer stringBuffer, byte int8) {
        stringBuffer.append(Character.forDigit(int8 >> 4 & 0xf, 16));
        stringBuffer.append(Character.forDigit(int8 & 0xf, 16));
    }
	public static String BytesToHexStr(byte[] data) {
        if (data == null || data.length == 0)
            return new String("");

        StringBuffer sb = new StringBuffer(data.length*2);
        for (int i = 0; i < data.length; ++i)
            appendBytes(sb, data[i]);
        return sb.toString();
	}
	
	public static byte[] HexStrToBytes(String str) {
		byte[] data;

        if (str == null || str.length() == 0) {
        	data = new byte[0];
        	return data;
        }

        int len = str.length() >> 1;
        data = new byte[len];
        for (int i = 0; i < len; ++i)
            data[i] = (byte)Integer.parseInt(str.substring(i*2, i*2+2), 16);
        return data;		
	}	
}
