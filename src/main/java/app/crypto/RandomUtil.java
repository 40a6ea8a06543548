/*
 * Fills fresh byte arrays from a new SHA1PRNG SecureRandom; returns null after printing the trace
 * if that algorithm is unavailable.
 */
package app.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class RandomUtil {
  // get a random byte[] with given length  
  public static byte[] randomBytes(int len) {  
    try {  
      SecureRandom sr;
      
      byte[] array = new byte[len];  

      sr = SecureRandom.getInstance("SHA1PRNG");
      
      sr.nextBytes(array);
      
      return array;  
    }   
    catch (NoSuchAlgorithmException e)   
    {   
      e.printStackTrace();  
    }   
    return null;  
  }  
  
}
