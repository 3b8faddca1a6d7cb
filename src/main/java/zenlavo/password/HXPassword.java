/*
 * Derives a six-byte key from a password by taking the first six bytes of its MD5 digest. The
 * password is turned into bytes with the platform default charset, so the same text can give
 * different keys on platforms with different defaults.
 */
package zenlavo.password;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HXPassword
{
    //产生6字节的md5
    public static byte[] genPasswordKey(String pwd)
    {
        byte[] ret = new byte[6];       //用于存放密码key
        // An empty password skips hashing and leaves every one of the six bytes at zero.
        if(pwd.equals(""))
        {
           for(int i = 0; i < 6; i++)
           {
               ret[i] = 0x00;
           }
        }
        else
        {
            MessageDigest md5 = null;
            try {
                md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            md5.update(pwd.getBytes());
            byte[] digest = md5.digest();
            for(int i = 0; i < 6; i++)
            {
                ret[i] = digest[i];
            }
        }

        return ret;
    }
};
