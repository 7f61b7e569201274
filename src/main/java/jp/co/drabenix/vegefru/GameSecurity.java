/*
 * Builds an RSA public key from a Base64 string and checks SHA1withRSA signatures against it;
 * generatePublicKey produces the key that verify needs. Key errors throw, while verification
 * errors are logged and reported only as false.
 */
package jp.co.drabenix.vegefru;

import android.util.Log;

import com.ixrorio.kuronekopayment.util.Base64;
import com.ixrorio.kuronekopayment.util.Base64DecoderException;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class GameSecurity {
    private static final String TAG = "GameSecurity";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
        	// The decoded bytes must be an X.509 SubjectPublicKeyInfo encoding of an RSA key, or
        	// generatePublic throws InvalidKeySpecException.
        	byte [] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // A missing RSA provider is treated as unrecoverable rather than as bad input.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "Invalid key specification.");
            throw new IllegalArgumentException(e);
        } catch (Base64DecoderException e) {
            Log.e(TAG, "Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        }
    }

    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        Log.i(TAG, "signature: " + signature);
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // The bytes come from the platform's default charset, so they must match the bytes
            // that were signed, or the check fails.
            sig.update(signedData.getBytes());
            // The signature string is Base64 and is decoded before checking; a malformed string
            // ends in the Base64DecoderException branch.
            if (!sig.verify(Base64.decode(signature))) {
                Log.e(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e(TAG, "Signature exception.");
        } catch (Base64DecoderException e) {
            Log.e(TAG, "Base64 decoding failed.");
        }
        // Reached after any caught exception, so every failure path reports false.
        return false;
    }
}
