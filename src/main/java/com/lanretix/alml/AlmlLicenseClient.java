/*
 * Checks a market license through the ALMLClient service. requestLicense binds to the service,
 * then asks it to authorize this package, and the answer comes back later through mAlmlCallback.
 * The callback stores the result code and sets the responded flag, which another thread polls. It
 * then verifies the license by RSA-decrypting it with the embedded public key and comparing it
 * with the create time plus the package name. Last, it checks the apass status from the result
 * info. Each failure leaves a user message in userMsg and usually a nonzero result code, both read
 * by the polling caller.
 */
package com.lanretix.alml;

import android.content.Context;

import com.lanretix.market.alml.lib.ALMLClient;
import com.lanretix.market.alml.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AlmlLicenseClient {

    private Context mContext;
    
    private ALMLClient mAlmlClient;
    
    /**
     * Set to the package name; it is passed to authorizeLicense and is also the suffix the
     * decrypted license must end with.
     */
    private String mSeed;

    /** ALML SDK 取得結果. **/
    private int mResultCode;

    /** apass status. **/
    private int mApassStatus;

    private String userMsg;

    /**
     * Written by the callback and polled by AuLoginTask from its background thread, so volatile
     * makes the write visible there.
     */
    private volatile boolean mIsResponsed;

    /**
     * Base64 of an X.509-encoded RSA public key, turned into a PublicKey by decodePublicKey.
     */
    private static final String PUBLIC_KEY_STR =  "MIGfMA0GCSqGSIb3DQEBAQUAA4GNA" + 
    		"DCBiQKBgQCHBVA7m66ak/M9xGoG21pl4RMYCFO8Dsu J" +
            "AJp4gOHlZ+YIgEkNkYTb+r+llDUD1jjizWq1OLTYaQ" + 
    		"1Yj04tQ71neQ1wdwvduSP+CJDPjtSpwJFtCxcQ " +
            "SleXMdMB5BJHeVtjtUnBYmKE34bP35NVEgs5LAF" + 
    		"AIO9s6iuV/i7qkM+zTwIDAQAB";
	/**
	 * Passed unchanged to authorizeLicense.
	 */
	private static final int CACHE_SEC = 3600;
	private static final int delayTiming = 500;
    

    /**
     * Constructor.
     */
    public AlmlLicenseClient(Context context) {
    	mContext = context;
	    mAlmlClient = new ALMLClient();
    	mIsResponsed = false;
    	mSeed = context.getPackageName();
    }

    public boolean isResponsed() {
        return mIsResponsed;
    }

    public int getResultCode(){
        return mResultCode;
    }

    public int getApassStatus(){
        return  mApassStatus;
    }

    public String getUserMessage() {
        return userMsg;
    }

    public void setUserMsg(String msg) {
	userMsg = msg;
    }

    /**
     * On any nonzero bind result, stores an error message and returns false; -2 and all other
     * unknown codes get the same message.
     */
    public boolean bind() {
        int result = mAlmlClient.bind(mContext);
        if (result != 0) {
            String errorMsg;
            switch (result) {
                case -1:
                    errorMsg = "au Marketアプリがインストールされていないか、無効になっています。アプリケーションを終了します。(ALB-1)";
                    break;
                case -2:
                    errorMsg = "システムエラー(ALB-1)\nアプリケーションを終了します。";
                    break;
                default:
                    errorMsg = "システムエラー(ALB-1)\nアプリケーションを終了します。";
            }
            setUserMsg(errorMsg);
            return false;
        }
        return true;
    }

    public void unbind() {
        mAlmlClient.unbind();
    }

	/**
	 * Binds only for the clear and unbinds right after; if bind fails nothing is cleared and
	 * bind's message stays in userMsg.
	 */
	public void clearCache() {
		if (bind()) {
	        mAlmlClient.clearCache(mContext);
			unbind();
		}
	}

	/**
	 * Returns at once; the outcome arrives later in mAlmlCallback, and requestLicense binds before
	 * calling this.
	 */
	public void authorize() {
        String packageName = mContext.getPackageName();
        mAlmlClient.authorizeLicense(packageName, mAlmlCallback, CACHE_SEC, mSeed);
	}

	/**
	 * Leaves the client bound on success; AuLoginTask unbinds in its success and failure actions.
	 */
	public boolean requestLicense() {
		if (!bind()) {
			return false;
		}
		authorize();
        return true;
	}

    private ALMLClient.IALMLClientCallback mAlmlCallback = new ALMLClient.IALMLClientCallback(){
        @Override
        public void onAuthorizeLicenseResult(int resultCode, String license, String createTime, Map<String, Object> resultInfo) {
            mResultCode = resultCode;
            mIsResponsed = true;

            // A service error skips the license and apass checks, so mApassStatus keeps its
            // earlier value.
            if(mResultCode != 0){
                setUserMsg(getErrorMsg(mResultCode));
                return;
            }

            if (!checkLicense(license, createTime)) {
                mResultCode = -99;
                setUserMsg("ログインの検証に失敗しました。再起動してください。");
                return;
            }

            // When resultInfo is null, mApassStatus keeps its old value, which is 0 on a new
            // client, so the caller sees failure.
            if (resultInfo != null) {
            	mApassStatus = (Integer)resultInfo.get("apassStatus");
                 // Any status other than 1 also makes getApassMsg set mResultCode to -99.
                 if (mApassStatus != 1) {
                     setUserMsg(getApassMsg(mApassStatus));
                     return;
                 }
            }
        }
    };

    /**
     * Base64-decodes the license, RSA-decrypts it with PKCS#1 padding and the public key, and
     * requires the plaintext to equal createTime followed by mSeed. For example, with createTime
     * "T1" and package "com.x" it must decode to "T1com.x". A null license, a missing key or any
     * cipher exception gives false.
     */
    private boolean checkLicense(String license, String createTime){

        if (license == null) {
            return false;
        }
        PublicKey pubKey = decodePublicKey();
        if (pubKey == null) {
            return false;
        }
        byte[] base64decode = Base64.decode(license, 2);
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (NoSuchAlgorithmException e) {
        	return false;
        } catch (NoSuchPaddingException e) {
        	return false;
		}
        byte[] decode = null;
		try {
			cipher.init(Cipher.DECRYPT_MODE, pubKey);
		} catch (InvalidKeyException e) {
			return false;
		}
        try {
			decode = cipher.doFinal(base64decode);
		} catch (IllegalBlockSizeException e) {
			return false;
		} catch (BadPaddingException e) {
			return false;
		}
        // Uses the platform default charset to build the string.
        String decodeLicense = new String(decode);

        if (!decodeLicense.equals(createTime + mSeed)) {
        	return false;
        }
        
        return true;
    }


    /**
     * Returns null if the key cannot be built, and checkLicense treats that as a failed check.
     */
    private PublicKey decodePublicKey() {
        byte[] decodePublicKey = Base64.decode(PUBLIC_KEY_STR, 2);
        KeyFactory kf;
		try {
			kf = KeyFactory.getInstance("RSA");
	        X509EncodedKeySpec spec = new X509EncodedKeySpec(decodePublicKey);
	        PublicKey pubKey = kf.generatePublic(spec);
	        return pubKey;
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (InvalidKeySpecException e) {
			return null;
		}
    }

    /**
     * Maps a result code to a message tagged with the code. For example, -3 ends in "(AL-3)". A
     * code with no case, such as -50, ends in "(-50)" without the AL prefix.
     */
    private String getErrorMsg(int resultCode) {
        String msg = null;
        switch (resultCode) {
            case -1:
                msg = "ネットワークに接続できないため、auスマートパス会員認証に失敗しました。\n通信可能な状態で再度お試しください。(AL-1)";
                break;
            case -2:
            case -3:
            case -4:
            case -6:
            case -9:
            case -40:
                msg = "アプリケーションを終了します。(AL" + resultCode + ")";
                break;
            case -5:
            	msg = "au Marketアプリが更新中のためauスマートパス会員認証に失敗しました。\nしばらくお待ちいただき再度お試しください。(AL" + resultCode + ")";
                break;
            case -7:
            case -98:
            case -99:
            	msg = "auスマートパス会員認証に失敗しました。\nしばらくお待ちいただき再度お試しください。(AL" + resultCode + ")";
                break;
            case -93:
            	msg = "au IDの認証に失敗しました。\nau ID設定アプリが有効かご確認ください。(AL" + resultCode + ")";
                break;
            case -8:
                msg = "アプリケーションが最新のバージョンかご確認ください。(AL" + resultCode + ")";
                break;
            default:
                msg = "auスマートパス会員認証に失敗しました。\nしばらくお待ちいただき再度お試しください。(" + resultCode + ")";
                break;
        }
        return msg;
    }

    /**
     * Every status except 1 sets mResultCode to -99. Statuses 0 and 2 get a fixed message, while
     * -1 and unknown values reuse getErrorMsg(-99).
     */
    private String getApassMsg(int apassStatus) {
        String msg = null;
        switch (apassStatus) {
            case 0:
                msg = "アプリケーションを終了します。(AL-0)";
                mResultCode = -99;
                break;
            case 1:
            	msg = "認証成功。";
                break;
            case 2:
                msg = "アプリケーションを終了します。(AL-0)";
                mResultCode = -99;
                break;
            case -1:
                mResultCode = -99;
                msg = getErrorMsg(mResultCode);
                break;
            default:
                mResultCode = -99;
                msg = getErrorMsg(mResultCode);
                break;
        }
        return msg;
    }
}
