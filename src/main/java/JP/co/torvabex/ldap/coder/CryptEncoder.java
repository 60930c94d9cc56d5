package JP.co.torvabex.ldap.coder;

import java.security.SecureRandom;

import cryptix.tools.UnixCrypt;

/**
 * 
 * ユーザ属性のuserPasswordをパスワードとして判定するimplementation
 * 符号化は crypt(3C)方式
 * - 保存用の符号化文字列の生成
 * - 符号化文字列の判定 
 */
public class CryptEncoder implements Encoder {

	private static final String SALT_CHARS =
		"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789./";

	/**
	 * textの符号化文字列を返す
	 * 
	 * @param aText
	 *            符号化前文字列
	 * @return aTextの符号化文字列
	 */
	public String encode(String aText)
	{
		// salt は crypt(3)の64文字 [a-zA-Z0-9./] からランダムな2文字
		SecureRandom random = new SecureRandom();
		// 64 characters per salt position gives 4096 possible salts.
		char salt[] = new char[2];
		salt[0] = SALT_CHARS.charAt(random.nextInt(SALT_CHARS.length()));
		salt[1] = SALT_CHARS.charAt(random.nextInt(SALT_CHARS.length()));
		String saltStr = new String(salt);
		UnixCrypt uc = new UnixCrypt(saltStr);
		return uc.crypt(aText);
		
	}

	/**
	 * textとpasswordが同じ符号化結果であるか判定する
	 * 
	 * @param aText
	 *            符号化前文字列
	 * @param aPassword
	 *            符号化済の検索対象属性値文字列(userPassword)
	 * @return falseの時はtextとpasswordは異なる
	 */
	public boolean equals(String aText, String aPassword)
	{
		// crypt output begins with its two-character salt, so reusing it reproduces the stored
		// value for the right text. A stored value under two characters throws
		// StringIndexOutOfBoundsException.
		String saltStr = aPassword.substring(0, 2);
		UnixCrypt uc = new UnixCrypt(saltStr);
		return aPassword.equals(uc.crypt(aText));
		
	}
	
}
