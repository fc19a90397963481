/*
 * Asks an ALMLClient to authorize this app's license and turns the numeric results into user
 * messages and a running log. requestLicense binds and then calls authorizeLicense with
 * mALCallback. That callback stores the result code and checks the returned license: it decrypts
 * it with the embedded RSA public key and compares it with createTime plus the package name. It
 * then maps the "apassStatus" entry to a message. The callback and the getters share the result
 * fields, so callers should read them only once isResponsed returns true. A bind must succeed
 * before clearCache or authorizeLicense run.
 */
package com.lanretix.alml;

import android.content.Context;
import android.widget.Toast;

import com.lanretix.market.alml.lib.ALMLClient;
import com.lanretix.market.alml.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AlmlLicense {	

	/**
	 * Base64 text of an X.509-encoded RSA public key, decoded again by decodePublicKey on every
	 * license check.
	 */
	private static final String PUBLIC_KEY_STR = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCHBVA7m66ak/M9xGoG21pl4RMYCFO8Dsu"
			+ " JAJp4gOHlZ+YIgEkNkYTb+r+llDUD1jjizWq1OLTYaQ1Yj04tQ71neQ1wdwvduSP+CJDPjtSpwJFtCxcQ"
			+ " SleXMdMB5BJHeVtjtUnBYmKE34bP35NVEgs5LAFAIO9s6iuV/i7qkM+zTwIDAQAB";
	/**
	 * Passed as the cache argument to authorizeLicense; 86400 seconds is one day.
	 */
	private static final int CACHE_SEC = 86400;
	private Context mContext;
	private int mResultCode;
	private int mApassStatus;
	private String mUserMessage;
	/**
	 * Every outcome branch appends to this log, and each entry starts with a newline, so getLog's
	 * text begins with an empty line.
	 */
	private StringBuffer mLog;
	/**
	 * Only the callback sets this, so it stays false if bind fails or no answer arrives, and the
	 * result getters keep their defaults until then.
	 */
	private boolean mIsResponsed;
	
	
	/**
	 * The package name; a license is valid only if it decrypts to createTime followed by this
	 * seed.
	 */
	String mSeed;
	private ALMLClient mAlmlClient;

	public AlmlLicense(Context context) {
		mContext = context;
		mLog = new StringBuffer();
		mIsResponsed = false;
		
		mSeed = context.getPackageName();
		mAlmlClient = new ALMLClient();
	}
	
	public boolean isResponsed()
	{
		return mIsResponsed;
	}
	
	public int getResultCode()
	{
		return mResultCode;
	}
	
	/**
	 * Set only when the result code is 0 and the license check passed; otherwise it keeps its
	 * previous value.
	 */
	public int getApassStatus()
	{
		return mApassStatus; 
	}
	
	public String getUserMessage()
	{
		return mUserMessage; 
	}

	public String getLog() {
		return mLog.toString();
	}

	private void addLog(String addLog) {
		mLog.append("\n" + addLog);
	}

	/**
	 * Returns true only when the client's bind returns 0. Codes -2, -99 and any unknown code all
	 * give the same message and differ only in the log label.
	 */
	public boolean bind() {
		int result = mAlmlClient.bind(mContext);

		switch (result) {
		case 0:
			// 正常に完了
			mUserMessage = "正常にBindを完了しました。";
			addLog("bind SUCCESS");
			return true;
		case -2:
			mUserMessage = "システムエラー(ALB-1)";
			addLog("ALML_PERMISSION_ERROR(-2)");
			break;
		case -1:
			mUserMessage = "au Marketアプリがインストールされていないか、無効になっています。アプリケーションを終了します。(ALB-1)";
			addLog("ALML_MARKET_APP_NOTHING(-1)");
			break;
		case -99:
			mUserMessage = "システムエラー(ALB-1)";
			addLog("ALML_APPLICATION_ERROR(-99)");
			break;
		default:
			// エラー
			mUserMessage = "システムエラー(ALB-1)";
			addLog("unknown result(" + result + ")");
		}
		return false;
	}

	public void unbind() {
	    mAlmlClient.unbind();
	}

	/**
	 * Binds, clears the client cache, then unbinds, and shows a short toast either way; on failure
	 * mUserMessage still holds bind's message.
	 */
	public void clearCache() {
		if (bind()) {
			mAlmlClient.clearCache(mContext);
			unbind();
			Toast.makeText(mContext, "キャッシュをクリアしました", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(mContext, "bind失敗", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * True means only that the request was sent; the outcome arrives later through mALCallback,
	 * and the client is not unbound here.
	 */
	public boolean requestLicense() {
		if (bind() == false) {
			return false;
		}
		mAlmlClient.authorizeLicense(mContext.getPackageName(), mALCallback,
				CACHE_SEC, mSeed);
		return true;
	}

	private ALMLClient.IALMLClientCallback mALCallback = new ALMLClient.IALMLClientCallback() {
		public void onAuthorizeLicenseResult(int result, String license,
				String createTime, Map<String, Object> resultInfo) {
			// Stored before any check so that a nonzero code is reported unchanged; later steps
			// overwrite it with -99 when the license or the apass status fails.
			mResultCode = result;
			mIsResponsed = true;

			// エラーチェック
			if (0 != mResultCode)
			{
				mUserMessage = getErrorMsg(mResultCode);
				return;
			}

			addLog("ALML_SUCCESS(" + mResultCode + ")");

			// 正常終了時
			if (checkLicense(license, createTime) == false) {
				// licenseが不正の場合
				addLog("license check:NG \n[decode error]");
				// A license that fails verification is reported as -99, which gives the same
				// message as an application error.
				mResultCode = -99;
				mUserMessage = getErrorMsg(mResultCode);
				return;
			}

			// aPASS会員チェック
			mApassStatus = (Integer) resultInfo.get("apassStatus");
			// Only status 1 gives a success message. Status 2 or 0 keeps result code 0 but sets an
			// exit message, so callers must check the status and not only the code. Status -1 or
			// any other value turns the code into -99.
			switch (mApassStatus)
			{
			case 1: // 1:ライセンスOK、昇格成功
				addLog("apassStatus: [ALML_APASS_STATUS_JOINED(" + mApassStatus + ")]");
				mUserMessage = "認証成功。auスマートパス会員です。";
				break;
			case 2: // 2:ライセンスOK、昇格失敗
				addLog("apassStatus: [ALML_APASS_STATUS_NOT_JOINED(" + mApassStatus + ")]");
				mUserMessage = "アプリケーションを終了します。(AL-0)";
				break;
			case 0: // 0:ライセンスOK、昇格不要
				addLog("apassStatus: [ALML_APASS_STATUS_NOT_APASS_APPLI(" + mApassStatus + ")]");
				mUserMessage = "アプリケーションを終了します。(AL-0)";
				break;
			case -1:  // -1：ライセンスOK、昇格エラー  
				addLog("apassStatus: [ALML_APASS_STATUS_ERROR(" + mApassStatus + ")]");
				mResultCode = -99;
				mUserMessage = getErrorMsg(mResultCode);
				break;
			default:
				addLog("apassStatus: [unknown result(" + mApassStatus + ")]");
				mResultCode = -99;
				mUserMessage = getErrorMsg(mResultCode);
			}
		}
	};

	// licenseチェック(RSA公開鍵で複合化し、生成したseedと比較)
	private boolean checkLicense(String license, String createTime) {
		// Every failure path logs its cause and returns false, so checked exceptions from key or
		// cipher setup never reach the callback.
		if (license == null) {
			// licenseが取れなかった場合
			addLog("license check:NG \n[license null]");
			return false;
		}

		// 公開鍵の生成
		PublicKey pubKey = decodePublicKey();
		if (pubKey == null) {
			// 公開鍵の生成に失敗した場合
			addLog("license check:NG \n[publickey decode error]");
			return false;
		}

		// licenseをバイナリ化
		byte[] base64decode = Base64.decode(license, 2);

		// cipher作成
		Cipher cipher = null; // 複合化暗号
		try {
			// RSA decryption with the public key and PKCS#1 padding only succeeds for data made
			// with the matching private key; anything else ends in a padding or block-size error.
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		} catch (NoSuchAlgorithmException nex) {
			// 複合化暗号のgetInstanceに失敗
			addLog("license check:NG \n [cipher error (NoSuchAlgorithmException)]");
			return false;
		} catch (NoSuchPaddingException nex) {
			// 複合化暗号のgetInstanceに失敗
			addLog("license check:NG \n [cipher error (NoSuchPaddingException)]");
			return false;
		}

		// licenseの複合化
		byte[] decode = null;
		try {
			cipher.init(Cipher.DECRYPT_MODE, pubKey);
		} catch (InvalidKeyException ex) {
			// 公開鍵のエラー
			addLog("license check:NG \n [cipher error (InvalidKeyException)]");
			return false;
		}
		try {
			decode = cipher.doFinal(base64decode);
		} catch (IllegalBlockSizeException e) {
			// 複合化に失敗
			addLog("license check:NG \n [cipher error (IllegalBlockSizeException)]");
			return false;
		} catch (BadPaddingException e) {
			// 複合化に失敗
			addLog("license check:NG \n [cipher error (BadPaddingException)]");
			return false;
		}
		// Built with the platform default charset. For createTime "1700" and package "a.b", the
		// decoded text must be exactly "1700a.b" to pass.
		String decodeLicense = new String(decode);
		addLog("  decoded license:[" + decodeLicense + "]");
		addLog("  createTime:[" + createTime + "]");

		// licenseと生成したseedの比較
		if (decodeLicense.equals(createTime + mSeed) == false) {
			// licenseとseedが一致しない場合
			addLog("license check:NG \n[not equal(" + decodeLicense + ")]");
			return false;
		}

		addLog("license check:OK");
		return true;
	}

	// base64エンコードされた公開鍵をデコードし、RSA公開鍵を生成
	private PublicKey decodePublicKey() {
		// base64デコード
		byte[] decodeKey = Base64.decode(PUBLIC_KEY_STR, 2);

		// RSA公開鍵の生成
		PublicKey pubKey = null;

		try {
			// Any failure to parse the key returns null, which checkLicense logs as a public key
			// decode error.
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			EncodedKeySpec keySpec = new X509EncodedKeySpec(decodeKey);
			pubKey = keyFactory.generatePublic(keySpec);
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (InvalidKeySpecException e) {
			return null;
		}
		return pubKey;
	}

	/**
	 * Maps a result code to a message and logs its label. Several codes share the generic exit
	 * message with the code appended, so -3 gives "(AL-3)". Unknown codes append the raw number
	 * without the AL prefix, for example "(-10)".
	 */
	private String getErrorMsg(int result) {
		String msg;
		switch (result) {
		case -1:
			// サーバーに接続できなかった場合
			msg = "ネットワークに接続できないため、auスマートパス会員認証に失敗しました。\n"
					+ "通信可能な状態で再度お試しください。(AL-1)";
			addLog("ALML_CONNECT_ERROR(" + result + ")");
			break;
		case -2:
			// サーバー内でエラーが発生
			msg = "アプリケーションを終了します。(AL" + result + ")";
			addLog("ALML_SERVER_ERROR(" + result + ")");
			break;
		case -3:
			// 現在サーバーメンテナンス中です
			msg = "アプリケーションを終了します。(AL" + result + ")";
			addLog("ALML_SERVER_MAINTENANCE(" + result + ")");
			break;
		case -4:
			// ユーザ認証に失敗
			msg = "アプリケーションを終了します。(AL" + result + ")";
			addLog("ALML_AUTH_ERROR(" + result + ")");
			break;
		case -5:
			// au Marketアプリが更新中のためauスマートパス会員認証に失敗しました。
			msg = "au Marketアプリが更新中のためauスマートパス会員認証に失敗しました。\n"
					+ "しばらくお待ちいただき再度お試しください。(AL-5)";
			addLog("ALML_UPDATING(" + result + ")");
			break;
		case -6:
			// アプリケーションが最新ではないと判断されました。
			msg = "アプリケーションを終了します。(AL" + result + ")";
			addLog("ALML_NEED_VERSION_UP(" + result + ")");
			break;
		case -8:
			// 入力エラー
			msg = "アプリケーションが最新のバージョンかご確認ください。(AL-8)";
			addLog("ALML_INPUT_ERROR(" + result + ")");
			break;
		case -7:
			// 不正アクセス
			msg = "auスマートパス会員認証に失敗しました。\n" + "しばらくお待ちいただき再度お試しください。(AL-7)";
			addLog("ALML_ILLEGAL_ACCESS(" + result + ")");
			break;
		case -98:
			// au Marketアプリとの接続に失敗
			msg = "auスマートパス会員認証に失敗しました。\n" + "しばらくお待ちいただき再度お試しください。(AL-98)";
			addLog("ALML_MARKET_APP_DISCONNECT(" + result + ")");
			break;
		case -93:
			// au ID設定アプリが無効になっている
			msg = "au IDの認証に失敗しました。\n" + "au ID設定アプリが有効かご確認ください。(AL-93)";
			addLog("ALML_DISABLED_AUIDSETTING(" + result + ")");
			break;
		case -99:
			// アプリケーションエラー
			msg = "auスマートパス会員認証に失敗しました。\n" + "しばらくお待ちいただき再度お試しください。(AL-99)";
			addLog("ALML_APPLICATION_ERROR(" + result + ")");
			break;
		case -9:
			// captchaエラー
			msg = "アプリケーションを終了します。(AL" + result + ")";
			addLog("ALML_CAPTCHA_ERROR(" + result + ")");
			break;
		case -40:
			// au IDが設定されていなかった場合
			msg = "アプリケーションを終了します。(AL" + result + ")";
			addLog("ALML_AUONE_TOKEN_NOT_SETUP(" + result + ")");
			break;
		default:
			// エラー
			msg = "auスマートパス会員認証に失敗しました。\n" + "しばらくお待ちいただき再度お試しください。(" + result + ")";
			addLog("unknown result(" + result + ")");
		}
		return msg;
	}
}
