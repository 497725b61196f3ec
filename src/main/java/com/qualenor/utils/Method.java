/*
 * Collects stateless helpers for an Android client. They cover size and duration formatting, text
 * wrapping by measured pixel width, character checks, XML and Unicode escaping, string maps
 * written as key^value pairs joined by '|', and BouncyCastle cryptography. performEncrypt and
 * performDecrypt run Triple DES in CBC mode with padding, and Encrypt calls them with its own key.
 * getHashtableSerilize and getHashtable are inverse forms built on the SP and BSP separators.
 * dealstring splits text on newlines and hands each line to dealstrings, which cuts a line where
 * the next character would overflow the width. The only shared mutable state is the public random
 * field.
 */
package com.qualenor.utils;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

public class Method {

	/**
	 * Separator between a key and its value in the serialized map; getHashtable splits on the same
	 * character written as a regex literal.
	 */
	public static final String SP = "^";
    public static final String BSP = "|";
    // One HMAC key (hex) for the password of a login and of a form, so a registered user can log in.
    public static final String HMAC_KEY = "0123456789abcdef0123456789abcdef";
    
    /**
     * Thresholds are decimal but divisors are binary: 1500 gives "1500B", 5000 gives "4KB"
     * (5000/1024) and 3000000 gives "2MB". From 1000000000 up, the GB figure keeps at most four
     * characters, so 1500000000 gives "1.39GB".
     */
    public static String getExchangeStore(long storeSize) {
	
		    if(storeSize<2000)		{
			    return storeSize+"B";
		        }
		    else if(storeSize<2000000) {
			    return storeSize/1024+"KB";
		        }
		    else if(storeSize<1000000000)
			    return storeSize/1048576+"MB";
		    else {
			    String temp=String.valueOf(storeSize/1073741824.0);
			    temp=temp.substring(0,Math.min(4,temp.length()));
			    return temp+"GB";
		    }
	    }

    /**
     * Groups values under a name and creates the list on first use; duplicate texts are kept in
     * arrival order.
     */
    public static void addKeyValue(Hashtable<String, ArrayList<String>> filter,String name,
            String text) {
        if (filter.containsKey(name))
            filter.get(name).add(text);
        else {
            ArrayList<String> al = new ArrayList<String>();
            al.add(text);
            filter.put(name, al);
        }
    }

    /**
     * Every character must pass isLegalPWDChar; an empty password returns true.
     */
    public static boolean isLegalPassword(String password) {
        for (int i = 0; i < password.length(); i++)
            if (!isLegalPWDChar(password.charAt(i)))
                return false;
        return true;
    }

    /**
     * Escapes the XML special characters of the given string.
     */
    public static String isLegalString(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            switch (s.charAt(i)) {
            case '"':
                sb.append("&quot;");
                break;
            case '&':
                sb.append("&amp;");
                break;
            case '\'':
                sb.append("&apos;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            // All other characters, including non-ASCII ones, pass through unchanged.
            default:
                sb.append(s.charAt(i));
                break;
            }
        }
        return sb.toString();
    }

    public static boolean isLegalPWDChar(char c) {
        if (c >= 'a' && c <= 'z')
            return true;
        if (c >= 'A' && c <= 'Z')
            return true;
        if (c >= '0' && c <= '9')
            return true;
        if (c == '.' || c == ',' || c == '1' || c == '_' || c == '@' || c == '/'
                || c == '?' || c == '-')
            return true;
        return false;
    }

    /**
     * Only ASCII letters count, so accented letters and other alphabets return false.
     */
    public static boolean isLetter(char c) {
        if (c >= 'a' && c <= 'z')
            return true;
        if (c >= 'A' && c <= 'Z')
            return true;
        return false;
    }

    public static String[] dealstring(String string, Paint font, int frameWidth) {

        // split drops trailing empty strings, so "a\n\n" yields only "a", while an inner blank
        // line still produces one empty entry through dealstrings.
        String[] ts = string.split("\n");
        ArrayList<String> v = new ArrayList<String>();
        for (int i = 0; i < ts.length; i++) {
            ArrayList<String> n = dealstrings(ts[i], font, frameWidth);
            for (int j = 0; j < n.size(); j++)
                v.add(n.get(j));
        }
        String[] s = new String[v.size()];
        for (int i = 0; i < s.length; i++)
            s[i] = v.get(i);
        return s;
    }

    /**
     * Splits a single line into pieces no wider than frameWidth, breaking
     * Latin words at spaces where possible.
     */
    public static ArrayList<String> dealstrings(String string, Paint font,
            int frameWidth) {
        ArrayList<String> tempvec = new ArrayList<String>();
        String tempstring = string;
        int j = 0;
        int len = tempstring.length();
        // i runs up to len inclusive, so the final pass takes the i >= length branch and emits the
        // rest from j; an empty line therefore yields one empty string.
        for (int i = 0; i <= len; i++) {
            if (i >= tempstring.length()) {
                tempvec.add(tempstring.substring(j, i));

                break;
            }
            // A break is due when characters j..i-1 fit the width but adding character i would
            // not.
            if ((font.measureText(tempstring.substring(j, i))) <= frameWidth
                    && (font.measureText(tempstring.substring(j, i + 1))) > frameWidth) {
                // Word-aware breaking applies only when the last fitting character is a space, or
                // is below 0x4e00 and not an ASCII digit, punctuation or symbol; otherwise the
                // line is cut right at i.
                if (!((tempstring.charAt(i - 1)) >= 0x4e00 && (tempstring
                        .charAt(i - 1)) <= 171941)
                        && (!((tempstring.charAt(i - 1)) >= 0 && (tempstring
                                .charAt(i - 1)) <= 64)
                        || (tempstring.charAt(i - 1)) == ' ')
                        && !((tempstring.charAt(i - 1)) >= '['
                                && (tempstring.charAt(i - 1)) <= '`' || (tempstring
                                .charAt(i - 1)) >= '{'
                                && (tempstring.charAt(i - 1)) <= 127)) {

                    int k = i;
                    // Walks back from the overflow point until a space sits at i or just before
                    // it; reaching j restores i, so a word wider than the frame is cut mid-word.
                    while (tempstring.charAt(i) != ' '
                            && tempstring.charAt(i - 1) != ' ') {
                        i--;
                        if (i <= j) {
                            i = k;
                            break;
                        }

                    }
                    // Breaks on the space itself: the space is dropped and the next piece starts
                    // after it.
                    if (tempstring.charAt(i) == ' ') {
                        tempvec.add(tempstring.substring(j, i));
                        i = i + 1;
                        j = i;
                        continue;
                    }

                    // Here either the space sits just before i or none was found, so the cut is at
                    // i and j follows it.
                    tempvec.add(tempstring.substring(j, i));
                    j = i;
                } else {
                    tempvec.add(tempstring.substring(j, i));
                    j = i;

                }

            }

        }

        return tempvec;
    }

    /**
     * Divides by one million, so the argument is in microseconds: 125000000 gives "02:05". Minutes
     * are not capped, so 3725 seconds gives "62:05".
     */
    public static String getTime(long microsecond) {
        long seconds = microsecond / 1000000;
        int min = (int) (seconds / 60);
        int sec = (int) (seconds % 60);
        return (min < 10 ? "0" + min : "" + min) + ":"
                + (sec < 10 ? "0" + sec : "" + sec);
    }

    // Serializes as key^value pairs separated by '|'
    public static String getHashtableSerilize(Hashtable<String, String> h){

        StringBuffer sb=new StringBuffer();

        // Pair order follows Hashtable enumeration, not insertion order, and an empty table gives
        // "". Values are not escaped, so keys and values must avoid ^ and | to be read back by
        // getHashtable.
        Enumeration<String> e=h.keys();
        while(e.hasMoreElements()){
            String key=e.nextElement();
            String value=h.get(key);
            sb.append(key+SP+value);
            if(e.hasMoreElements()){
                sb.append(BSP);
            }

        }

        return sb.toString();
    }

    public static byte[] performEncrypt(byte[] key, byte[] plaintext) {

        // PaddedBufferedBlockCipher defaults to PKCS7 padding, so the output is a whole number of
        // 8-byte blocks.
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                new CBCBlockCipher(new DESedeEngine()));
        // DESedeEngine accepts 16- or 24-byte keys and throws for other lengths.
        cipher.init(true, new KeyParameter(key));

        // For encryption this is the input length rounded up to the next multiple of 8, with a
        // full extra block when already aligned: 5 bytes give 8, and 8 bytes give 16.
        byte[] rv = new byte[cipher.getOutputSize(plaintext.length)];
        int oLen = cipher.processBytes(plaintext, 0, plaintext.length, rv, 0);
        try {
            cipher.doFinal(rv, oLen);
        } catch (CryptoException ce) {

        }
        return rv;
    }

    public static byte[] performDecrypt(byte[] key, byte[] ciphertext) {
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                new CBCBlockCipher(new DESedeEngine()));
        cipher.init(false, new KeyParameter(key));

        // Sized for the padded data; the real plaintext is shorter once the padding is stripped,
        // hence the trim at the end.
        byte[] rv = new byte[cipher.getOutputSize(ciphertext.length)];
        int oLen = cipher
                .processBytes(ciphertext, 0, ciphertext.length, rv, 0);
        try {
            // doFinal checks and removes the padding and returns the bytes it wrote, so oLen then
            // holds the exact plaintext length.
            oLen += cipher.doFinal(rv, oLen);
        } catch (CryptoException | DataLengthException ce) {
            // Bad padding, or a length that is not a multiple of 8, yields an empty array, which
            // callers cannot tell apart from an empty plaintext.
            return new byte[0];
        }
        return Arrays.copyOf(rv, oLen);
    }

    public static Hashtable<String, String> getHashtable(String s) {
        Hashtable<String, String> ht = new Hashtable<String, String>();
        // An empty string gives one empty segment with no ^, so the result is an empty table.
        String[] varValue = s.split("\\|");
        for (int i = 0; i < varValue.length; i++) {
            // Limit -1 keeps trailing empty fields, so "a^" maps a to "". Segments without ^ are
            // skipped, text after a second ^ is ignored, and a repeated key keeps its last value.
            String[] t = varValue[i].split("\\^", -1);
            if (t.length > 1)
                ht.put(t[0], t[1]);
        }

        return ht;
    }

    public static boolean inString(String subject, String object){

        // Commas on both sides make this a whole-item match in a comma-separated list: "ab" is not
        // found in "a,abc" but "abc" is.
        subject=','+subject+',';
        object=','+object+',';
        return subject.indexOf(object)!=-1;
    }

    // Escapes every character as \\uXXXX
    public static String escapeUnicode(String dataStr) {
        StringBuffer res = new StringBuffer();
        StringBuffer src=new StringBuffer(dataStr);
        for(int i=0;i<src.length();i++){
            int  c=src.charAt(i);
            String  temp=Integer.toHexString(c);
            for(int j=temp.length();j<4;j++){
                temp="0"+temp;
            }
            res.append("\\u"+temp);
        }
        return res.toString();
    }

    public static String HMac_MD5(String key,String data){
        HMac hmac = new HMac(new MD5Digest());
        byte[] resBuf = new byte[hmac.getMacSize()];
        // The key string is hex-decoded into raw bytes, so it must hold an even number of hex
        // digits.
        hmac.init(new KeyParameter(Hex.decode(key)));
        // getBytes uses the platform default charset, so non-ASCII data is hashed as that
        // encoding's bytes.
        byte[] b=data.getBytes();
        hmac.update(b, 0, b.length);
        hmac.doFinal(resBuf, 0);
        StringBuffer sb=new StringBuffer();
        for(int i=0;i<resBuf.length;i++){
            // Masking gives 0..255, and values up to 0xf get a leading zero, so the 16-byte MD5
            // MAC always becomes 32 lowercase hex characters.
            int j=resBuf[i]&0xff;
            sb.append((j>0xf?"":"0")+Integer.toHexString(j));
        }
        return sb.toString();
    }

    /**
     * One generator shared by all callers, exposed as a public mutable field.
     */
    public static Random random=new Random();

}
