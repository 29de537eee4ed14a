package unnamed;

import javax.microedition.lcdui.*;
import java.io.*;
import java.util.*;

public class StringUtil {
    public static Image placeholder;

    public static void appendText(byte[] p0, int p1, int p2, StringBuffer p3) {
    }

    public static boolean areEqual(String p0, String p1) {
        return false;
    }

    public static int charWidth(int p0, char p1) {
        return 0;
    }

    public static int charsWidth(int p0, char[] p1) {
        return 0;
    }

    public static int charsWidth(int p0, char[] p1, int p2, int p3) {
        return 0;
    }

    public static boolean checkFlag(Object p0) {
        return false;
    }

    public static void closeHandle(FileHandle p0) {
    }

    public static void closeInput(InputStream p0) {
    }

    public static void closeOutput(OutputStream p0) {
    }

    public static void closeQuietly(Object p0) {
    }

    public static String concat(String p0, String p1) {
        return null;
    }

    public static String concat(String p0, String p1, String p2) {
        return null;
    }

    public static boolean contains(int p0, int p1, int p2, int p3, int p4, int p5) {
        return false;
    }

    public static byte[] decode(char[] p0) {
        return null;
    }

    public static void decodeInto(byte[] p0, int p1, int p2, StringBuffer p3) {
    }

    public static int[] decodeSize(byte[] p0) {
        return null;
    }

    public static int encodeValue(String p0) {
        return 0;
    }

    public static void fill(Object p0, int p1) {
    }

    public static int fitChars(char[] p0, int p1, int p2, int p3, int[] p4) {
        return 0;
    }

    public static int fontHeight(int p0) {
        return 0;
    }

    public static int fontHeight(Font p0) {
        return 0;
    }

    public static String format(String p0, String p1) {
        return null;
    }

    public static String formatDate(int p0, int p1) {
        return null;
    }

    public static String formatSize(long p0) {
        return null;
    }

    public static boolean hasFlag(int p0, int p1) {
        return false;
    }

    public static int[] imageSize(byte[] p0) {
        return null;
    }

    public static int indexOfToken(String p0, String p1, int p2) {
        return 0;
    }

    public static void init() {
    }

    public static boolean intersects(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7) {
        return false;
    }

    public static boolean isEmpty(Object p0) {
        return false;
    }

    public static boolean isFlagSet(Object p0) {
        return false;
    }

    public static boolean isNear(short p0, short p1, short p2, short p3) {
        return false;
    }

    public static boolean isReadOnly(String p0) {
        return false;
    }

    public static boolean isSpecialUrl(String p0) {
        return false;
    }

    public static int lineHeight(int p0) {
        return 0;
    }

    public static byte makeFont(int p0, int p1) {
        return (byte) 0;
    }

    public static boolean matchesPrefix(String p0, String p1) {
        return false;
    }

    public static int minWidth(int p0) {
        return 0;
    }

    public static String normalize(String p0) {
        return null;
    }

    public static boolean notEmpty(String p0) {
        return false;
    }

    public static byte[] readFully(InputReader p0, int p1, int p2) {
        return null;
    }

    public static int readLength(byte[] p0, int p1) {
        return 0;
    }

    public static byte[] readResource(String p0, BrowserScreen p1) {
        return null;
    }

    public static String readString(byte[] p0, int p1) {
        return null;
    }

    public static void recordPoint(short p0, short p1, long p2) {
    }

    public static void reset() {
    }

    public static String[] resize(String[] p0, int p1) {
        return null;
    }

    public static boolean sameText(String p0, String p1) {
        return false;
    }

    public static Image scaleImage(int p0, Image p1) {
        return null;
    }

    public static void setOfflineMode(boolean p0) {
    }

    public static void sleep(long p0) {
    }

    public static String[] split(String p0, String p1) {
        return null;
    }

    public static int stringWidth(int p0, String p1) {
        return 0;
    }

    public static String systemProperty(String p0) {
        return null;
    }

    public static int textWidth(int p0, String p1) {
        return 0;
    }

    public static byte[] toBytes(String p0) {
        return null;
    }

    public static int toInt(String p0) {
        return 0;
    }

    public static void update() {
    }

    public static Image withAlpha(int p0, Image p1) {
        return null;
    }

    public static int velocityX;

    public static int velocityY;

    public static int addFlag(int p0, int p1) {
        return 0;
    }

    public static void copyRects(Vector p0, Vector p1) {
    }

    public static int fontHeight(byte p0) {
        return 0;
    }

    public static byte getFont(int p0, int p1) {
        return (byte) 0;
    }



    public static boolean isEmpty(String p0) {
        return false;
    }

    public static boolean isInternal(String p0) {
        return false;
    }

    public static boolean isLocal(String p0) {
        return false;
    }

    public static boolean isUrl(String p0) {
        return false;
    }

    public static int maxTabs() {
        return 0;
    }

    public static int nextIndex(Vector p0, int p1, int p2, boolean p3) {
        return 0;
    }


    public static int removeFlag(int p0, int p1) {
        return 0;
    }

    public static String resolveUrl(Object p0, String p1) {
        return null;
    }

    public static Image scaleImage(Image p0, int p1, short p2) {
        return null;
    }

    public static int textWidth(byte p0, String p1) {
        return 0;
    }

    public static Object toFont(byte p0) {
        return null;
    }

    public static Object[] wrapText(String p0, int p1, Object p2, byte p3) {
        return null;
    }
}
