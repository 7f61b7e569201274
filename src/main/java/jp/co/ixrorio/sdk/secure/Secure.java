/*
 * Encrypts and decrypts KPI data with AES in CBC mode with PKCS5 padding. encrypt lets the cipher
 * draw a fresh random IV on every call and returns that IV together with the ciphertext. decrypt
 * needs the same key and that IV to restore the plaintext. The key must be 16, 24 or 32 bytes
 * long, otherwise init throws InvalidKeyException.
 */
package jp.co.ixrorio.sdk.secure;

import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号化関係のタスク
 */
public class Secure {

	/**
	 * 暗号化後データ格納クラス
	 */
	public static class EncryptedData  implements Serializable {
		/**
		 * serialVersionUID
		 */
		private static final long serialVersionUID = 4963432213075248490L;
		/**
		 * The 16-byte IV chosen during encryption; it is stored with the ciphertext because
		 * decrypt cannot run without it.
		 */
		public byte[] iv;
		/**
		 * Ciphertext padded up to a multiple of 16 bytes, e.g. 20 bytes of input become 32 bytes
		 * here.
		 */
		public byte[] data;
	}
	/**
	 * kpi保存データ暗号化(AES使用)
	 * @param encryptKey
	 * @param data
	 * @return 暗号化後データ格納クラス
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static EncryptedData encrypt(byte[] encryptKey, byte[] data) 
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException 
	{
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG"); 
		SecretKeySpec keySpec = new SecretKeySpec(encryptKey, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// No IV is passed in, so the cipher generates one from this random source, and each call
		// encrypts the same data differently.
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, random);
		EncryptedData encrypted = new EncryptedData();
		// getIV is read after init, because init is the step that creates the IV.
		encrypted.iv = cipher.getIV();
		encrypted.data = cipher.doFinal(data);
		return encrypted;
	}

	
	/**
	 * kpi保存データ復号化(AES使用)
	 * @param encryptKey
	 * @param iv
	 * @param data
	 * @return 復号化後データ
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static byte[] decrypt(byte[] encryptKey, byte[] iv, byte[] data) 
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException 
	{
		SecretKeySpec sKeySpec = new SecretKeySpec(encryptKey, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// With a wrong key the final padding check usually fails with BadPaddingException; with a
		// wrong IV only the first 16-byte block comes out wrong.
		cipher.init(Cipher.DECRYPT_MODE, sKeySpec, new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

}
