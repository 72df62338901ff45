package com.dranonia.tongpro.util;

public class HangulUtils {
  /**
   * The 19 initial consonants in the Hangul syllable order, given as compatibility jamo.
   */
  public static final char[] INITIAL_CONSONANTS
                                   = { 0x3131, 0x3132, 0x3134, 0x3137, 0x3138, 
                                     0x3139, 0x3141, 0x3142, 0x3143, 0x3145, 
                                     0x3146, 0x3147, 0x3148, 0x3149, 0x314a,
                                     0x314b, 0x314c, 0x314d, 0x314e      };
  
  // 문자의 코드포인트를 리턴한다
  public static int toCodePoint(char ch){
      return ch;
  }
  
  // 문자열을 코드포인트로 변환한다
  public static int[] toCodePoints(String str){
      if(str == null) return null;
      
      int[] codePoints = new int[str.length()];
      for(int i = 0; i < str.length(); i++){
          int cp = toCodePoint(str.charAt(i));
          codePoints[i] = cp;
      }
      return codePoints;
  }

  // 유니코드(16진수) 수를 인자로 받아 문자값을 리턴한다.
  public static char toCharFromCode(int code){
      // Round-tripping through hex gives back the same char; values above 0xFFFF are truncated by
      // the char cast.
      String hex = toHexString(code);
      char ch = parseHexChar(hex);
      return ch;
  }
  
  public static char parseHexChar(String hex){
      return (char)Integer.parseInt(hex, 16);
  }

  private static String toHexString(int code){
      return Long.toHexString(Long.valueOf(code));
  }
  
  // 한글 초성을 decode한다.
  public static String decodeHangul(String str, String mask){
      boolean[] stateMask = getInitialConsonantMask(mask);
      return composeHangul(str, stateMask);
  }

  /**
   * 한글 초성만 decode하고 한글이 아닌 글자들은 아스키값 그대로 리턴한다
   * @param str : 입력 문자열
   * @param stateMask : 초성 decode 상태값 (true면 decode, false면 원래값 그대로 사용)
   * @return : 한글이 아닌 할글의 초성을 decode한 문자열
   */
  public static String composeHangul(String str, boolean[] stateMask){
    StringBuffer temp = new StringBuffer();
    int[] codePoints = toCodePoints(str);
    // 코드값별 처리 하여 append한다.
    for(int i = 0; i < codePoints.length; i++){
      int code = codePoints[i];
      char ch = 0;
      // 한글이 아니거나  한글 초성을 decode하라는 MASK값이 false인경우 asciiCode를 적용한다.
      if(stateMask != null && i <= stateMask.length - 1 && stateMask[i] && MIN_CODE <= code && code <= MAX_CODE){
          // Each initial consonant spans 21 vowels × 28 finals = 588 syllables. For example 0xAC00
          // (가) maps to index 0, and 0xB098 (나) gives (0xB098-0xAC00)/588 = 2.
          ch = INITIAL_CONSONANTS[(code - MIN_CODE) / 588];
      }else{
          ch = toCharFromCode(code);
      }
      temp.append(ch);
    }
    return temp.toString();
  }
  
  /**
   * A position is true only when the mask character at that position is itself one of the initial
   * consonants.
   */
  public static boolean[] getInitialConsonantMask(String mask){
      if(mask == null) return null;
      boolean[] stateMask = new boolean[mask.length()];
      for(int i = 0; i < mask.length(); i++){
          char ch = mask.charAt(i);
          boolean state = false;
          for(char ich : INITIAL_CONSONANTS){
              if(ch == ich){
                  state = true;
                  break;
              }
          }
          stateMask[i] = state;
      }
      return stateMask;
  }
  
  private static final int MIN_CODE = 0xac00;
  private static final int MAX_CODE = 0xd7a3;
}
