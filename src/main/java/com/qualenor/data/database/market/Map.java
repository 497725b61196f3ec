/*
 * Models one map block of a market floor: its position, a layer value carrying flag bits, floor
 * and shop ids, links to four neighbours and a bitmap. A block is built from a block element of
 * map XML, from a database row, or from an id alone as a lookup key. The XML and row constructors
 * queue an image download through ConnectQueue when an image URL is in play. Painting loads the
 * bitmap lazily from MarketData, then either tints it with the colour of the shop's top type or
 * places a text symbol for mark shops. The neighbour getters replace stored ids with the matching
 * Map objects on first use.
 */
package com.qualenor.data.database.market;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import com.qualenor.data.Config;
import com.qualenor.data.intoritem.Type;
import com.qualenor.data.object.MapImageDL;
import com.qualenor.http.ConnectQueue;

import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Map implements Serializable {

    public static final String className = "Map";//类名
    private static final long serialVersionUID = -4978194304551845206L;
    //地图背景标志
    public static final int BG = 0x2800;
    //地图正常标志
    public static final int NORMAL = 0x5000;
    //地图置于顶层标志
    public static final int ONTOP = 0x7800;
    //无营业时间标志
    public static final int NONEMARKET = 0xffff;
    //左、右字体标志：到前为正、到后为反
    public static final int NOTMOVEL = 0x10000;
    public static final int SELECTED = 0x20000;
    public static final int NOTMOVER = 0x40000;
    // 是否填充颜色
    public static final int FILLCOLOR = 0x80000;
    //占用,不存储
    public static final int occupy = 0x2;
    /**
     * The low 16 bits hold the plain layer value (compare BG, NORMAL, ONTOP) and the higher bits
     * hold the NOTMOVEL, SELECTED, NOTMOVER and FILLCOLOR flags; e.g. 0x25000 gives getLayer
     * 0x5000 with isSelectable true.
     */
    private int layer;
    private int x;
    private int y;
    /**
     * Image URL, set only when a download was queued for this block.
     */
    private String url;
    private String mid;
    /**
     * Cached bitmap; null until loaded or after release, and replaced by the tinted copy in
     * setMapColor.
     */
    private Bitmap im;
    /**
     * Set only by the byte-array setImage; setMapColor sizes its pixel arrays from w and h.
     */
    private int w; //实际图片宽度
    private int h;//实际图片高度
    /**
     * Each neighbour holds the neighbour's mid as a String until getU, getD, getL or getR replaces
     * it with the Map itself.
     */
    private Object up;
    private Object down;
    private Object left;
    private Object right;
    private String floor;
    private byte[] img_data;
    private String sid;//商铺
    /**
     * Created once, from the first pure-black pixel, and not recomputed after that.
     */
    private SymbolString syString;//符号标记的商铺

    /**
     * Reads events from the parser's current position through the end tag of the first block
     * element, then returns with the parser on that end tag so the caller can go on. Child tags
     * are matched by name anywhere in between: item gives sid, x and y give coordinates, key gives
     * the four neighbour ids, img gives the URL text.
     */
    public Map(XmlPullParser xml) throws XmlPullParserException, IOException {
        int eventtype = xml.getEventType();
        String img = null;
        while (eventtype != XmlPullParser.END_DOCUMENT) {
            switch (eventtype) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.END_DOCUMENT:
                    System.out.println("End document");
                    break;
                case XmlPullParser.START_TAG:
                    if (xml.getName().equals("block")) {
                        int size = xml.getAttributeCount();
                        for (int i = 0; i < size; i++) {
                            if (xml.getAttributeName(i).equals("mid")) {
                                mid = xml.getAttributeValue(i);
                            } else if (xml.getAttributeName(i).equals("layer")) {
                                try {
                                    // An unparsable layer is ignored and leaves the field at 0.
                                    layer = Integer.parseInt(xml.getAttributeValue(i));
                                } catch (NumberFormatException e) {
                                }
                            } else if (xml.getAttributeName(i).equals("floor")) {
                                floor = xml.getAttributeValue(i);
                            }
                        }
                    } else if (xml.getName().equals("item")) {
                        //map sid
                        for (int j = 0; j < xml.getAttributeCount(); j++) {
                            if (xml.getAttributeName(j).equals("sid")) {
                                sid = xml.getAttributeValue(j);
                            }
                        }
                    } else if (xml.getName().equals("x")) {
                        for (int j = 0; j < xml.getAttributeCount(); j++) {
                            if (xml.getAttributeName(j).equals("val")) {
                                // Unlike layer, a bad x or y value throws NumberFormatException
                                // out of the constructor.
                                x = Integer.parseInt(xml.getAttributeValue(j));
                            }
                        }
                    } else if (xml.getName().equals("y")) {
                        for (int j = 0; j < xml.getAttributeCount(); j++) {
                            if (xml.getAttributeName(j).equals("val")) {
                                y = Integer.parseInt(xml.getAttributeValue(j));
                            }
                        }
                    } else if (xml.getName().equals("key")) {
                        for (int j = 0; j < xml.getAttributeCount(); j++) {
                            if (xml.getAttributeName(j).equals("u")) {
                                up = xml.getAttributeValue(j);
                            } else if (xml.getAttributeName(j).equals("d")) {
                                down = xml.getAttributeValue(j);
                            } else if (xml.getAttributeName(j).equals("l")) {
                                left = xml.getAttributeValue(j);
                            } else if (xml.getAttributeName(j).equals("r")) {
                                right = xml.getAttributeValue(j);
                            }
                        }
                    } else if (xml.getName().equals("img")) {
                        StringBuffer sb = new StringBuffer();
                        // Consumes events up to the matching img end tag, concatenating each TEXT
                        // event it meets into the URL.
                        while (true) {
                            eventtype = xml.next();
                            if (eventtype == XmlPullParser.TEXT) {
                                sb.append(xml.getText());
                            } else if (eventtype == XmlPullParser.END_TAG
                                    && xml.getName().equals("img")) {
                                img = sb.toString();
                                break;
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (xml.getName().equals("block")) {
                        if (mid == null) {
                            // A block without mid aborts parsing, since equals, hashCode and
                            // neighbour lookup all key on mid.
                            throw new NullPointerException();
                        } else {
                            if (img != null) {
                                url = img;
                                // The download is queued from inside the constructor, so
                                // MapImageDL receives this block before construction finishes; url
                                // is already set by then.
                                ConnectQueue
                                        .getInstance()
                                        .addDL(
                                                new MapImageDL(this, url));
                            }
                            return;
                        }
                    }
                    break;
                default:
            }
            eventtype = xml.next();
        }
    }

    public Map(Bitmap im, XmlPullParser xml) throws XmlPullParserException,
            IOException {
        this(xml);
        // The supplied bitmap is kept only when the XML named no image; otherwise a download was
        // queued for it.
        if (url == null)
            this.im = im;
    }

    /**
     * Builds a bare block carrying only mid, used by the neighbour getters as the key for equals.
     */
    public Map(String id) {
        this.mid = id;
    }

    /**
     * Expects columns in this order: mid, floor, x, y, layer, url, sid, then up, down, left,
     * right, with the stored image blob at index 11.
     */
    public Map(Cursor c) {
        this.mid = c.getString(0);
        this.floor = c.getString(1);
        this.x = c.getInt(2);
        this.y = c.getInt(3);
        this.layer = c.getInt(4);
        // A download is queued only when the row holds no image blob; otherwise url stays null and
        // the image is read later through MarketData.
        if (c.getBlob(11) == null) {
            this.url = c.getString(5);
            ConnectQueue.getInstance().addDL(new MapImageDL(this, url));
        }
        this.sid = c.getString(6);
        this.up = c.getString(7);
        this.down = c.getString(8);
        this.left = c.getString(9);
        this.right = c.getString(10);
    }

    public String getFloor() {
        return this.floor;
    }

    public boolean isFontL() {
        return (layer & NOTMOVEL) != 0;
    }

    public boolean isFontR() {
        return (layer & NOTMOVER) != 0;
    }


    public boolean isSelectable() {
        return (layer & SELECTED) != 0;
    }

    //bg map
    public boolean isBG() {
        return (layer & BG) != 0;
    }

    //is	填充颜色
    private boolean isFillColor() {
        return (layer & FILLCOLOR) != 0;
    }

    public String getId() {
        return mid;
    }

    public String getSid() {
        return sid;
    }

    public Bitmap getIm() {
        if (im == null) {
            // Decodes the stored image on first use; stays null while none is stored. w and h are
            // not updated here.
            byte[] b = MarketData.getInstance().getMapImage(mid);
            if (b != null)
                im = BitmapFactory.decodeByteArray(b, 0, b.length);
        }
        return im;
    }

    //图片被加载出来时调用
    public void setImage(Bitmap img) {
        im = img;
    }

    /**
     * Resolves the left neighbour lazily: while it is still a String id, the array is scanned for
     * a block with equal mid and the field is replaced by that Map, so later calls skip the scan.
     * Returns null when no left neighbour was given.
     */
    public Map getL(Map[] m) {
        if (left == null)
            return null;

        if (left instanceof String) {
            Map tm = new Map(left.toString());
            for (int i = 0; i < m.length; i++) {
                if (m[i].equals(tm)) {
                    left = m[i];
                    break;
                }
            }
        }
        return (Map) left;
    }

    /**
     * Same lazy resolution as getL, for the right neighbour.
     */
    public Map getR(Map[] m) {
        if (right == null)
            return null;
        if (right instanceof String) {
            Map tm = new Map(right.toString());
            for (int i = 0; i < m.length; i++) {
                if (m[i].equals(tm)) {
                    right = m[i];
                    break;
                }
            }
        }
        return (Map) right;
    }

    /**
     * Same lazy resolution as getL, for the upper neighbour.
     */
    public Map getU(Map[] m) {
        if (up == null)
            return null;
        if (up instanceof String) {
            Map tm = new Map(up.toString());
            for (int i = 0; i < m.length; i++) {
                if (m[i].equals(tm)) {
                    up = m[i];
                    break;
                }
            }
        }
        return (Map) up;
    }

    /**
     * Same lazy resolution as getL, for the lower neighbour.
     */
    public Map getD(Map[] m) {
        if (down == null)
            return null;
        if (down instanceof String) {
            Map tm = new Map(down.toString());
            for (int i = 0; i < m.length; i++) {
                if (m[i].equals(tm)) {
                    down = m[i];
                    break;
                }
            }
        }
        return (Map) down;
    }

    /**
     * Equality and hashCode go by mid alone, so two blocks with the same id are interchangeable in
     * lookups and collections.
     */
    @Override
    public boolean equals(Object ob) {
        if (ob instanceof Map) {
            return ((Map) ob).mid.equals(this.mid);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.mid.hashCode();
    }

    /**
     * Decodes the bytes and records the real width and height; null leaves the bitmap, w and h
     * unchanged.
     */
    private void setImage(byte[] im) {
        if (im != null) {
            this.im = BitmapFactory.decodeByteArray(im, 0, im.length);
            w = this.im.getWidth();
            h = this.im.getHeight();
        }
    }

    /**
     * Drops only the bitmap; the next paintMap reloads and recolours it through initMapImage,
     * while an existing symbol is kept.
     */
    public void release() {
        im = null;
    }

    public int getLayer() {
        // Strips the flag bits above 0xffff, leaving the plain layer value.
        return layer & 0xffff;
    }

    public int getOriLayer() {
        return layer;
    }

    /**
     * Groups block ids by floor: appends mid to the floor's vector, creating the vector on first
     * use and skipping ids already present; e.g. {"1": [a]} plus block b on floor "1" gives {"1":
     * [a, b]}. floor must be non-null, since Hashtable rejects null keys.
     */
    public void setToFloor(Hashtable<String, Vector<String>> h) {
        if (h.containsKey(floor)) {
            Vector<String> v = h.get(floor);
            if (!v.contains(mid)) {
                v.addElement(mid);
            }
        } else {
            Vector<String> v = new Vector<String>();
            v.addElement(mid);
            h.put(floor, v);
        }
    }

    // 绘制地图
    public void paintMap(Canvas g, int x, int y, int[] e, Vector<Shop> shops, float s,BitmapDrawable outline) {
        // With an outline, only the outline drawable is drawn, at its bitmap's natural size. The
        // parameters x and y are offsets that shadow the fields, while getx(1) and gety(1) still
        // read the block's own position.
        if (outline !=  null) {
            int dx = (int) (x + getx(1));
            int dy = (int) (y + gety(1));
            int dw = dx + outline.getBitmap().getWidth();
            int dh = dy + outline.getBitmap().getHeight();
            outline.setBounds(dx,dy,dw,dh);
            outline.draw(g);
        } else {
            // 加载图片
            if (im == null) {
                // Loading here also tints the bitmap or places the symbol, so the first paint
                // after creation or release does that work.
                initMapImage(shops);
            }
            Paint p = new Paint();
            // A block whose image is not stored yet is not drawn.
            if (im != null)
                g.drawBitmap(im, x + getx(1), y + gety(1), p);
        }
    }

    // 渲染商铺背景
    public void setMapColor(Vector<Shop> shops) {
        // Colouring needs a loaded bitmap and a shop in the list equal to a Shop built from this
        // block's sid; otherwise the image stays as stored.
        if (im != null) {
            int index = shops.indexOf(new Shop(getSid()));// 根据商铺ID到商铺列表中寻找该商铺
            if (index != -1) {
                Shop sh = shops.elementAt(index);
                int[] imgArray;
                // 所属类型为标识，取得符号
                if (Type.isMark(sh.getType())) {
                    // Mark shops get a text label instead of a tint, placed once at the first
                    // pure-black pixel.
                    if (syString == null) {
                        imgArray = new int[w * h];// 取得图形数组
                        im.getPixels(imgArray, 0, w, 0, 0, w, h);
                        // 符号标识，初始化，根据图片数组，找到第一个纯黑色（#ff000000）的索引，以此生成坐标
                        for (int j = 0; j < imgArray.length; j++) {
                            if (imgArray[j] == 0xff000000) {
                                // Pixel index j is row-major, so the column is j % w and the row
                                // is j / w; with w 40 and j 85 the label sits at (x + 5, y + 2).
                                // Without any black pixel no symbol is made.
                                syString = new SymbolString(sh.getName(), x + (j % w),
                                        y + (j / w));
                                return;
                            }
                        }
                    }
                } else {
                    // Only the shop's first type selects the top-level type whose colour is used.
                    Type top = Type.getTopType(sh.getType()[0]);
                    if (top != null) {
                        int c = top.getColor();
                        // 渲染轮廓元素
                        if (c != 0 && isFillColor()) {
                            imgArray = new int[w * h];// 取得图形数组
                            im.getPixels(imgArray, 0, w, 0, 0, w, h);
                            // Pure white pixels become the shop colour, other opaque pixels except
                            // grey 0x999999 are blended, and all remaining pixels stay as they
                            // are.
                            for (int j = 0; j < imgArray.length; j++) {
                                /**
                                 * 是否纯白色 ARGB 0xffffffff
                                 * */
                                if ((imgArray[j] & 0xffffffff) == 0xffffffff) {
                                    imgArray[j] = c;
                                }
                                /**
                                 * a = 0x66999999, r = 0x7f, g = 0x7f, b = 0x7f
                                 */
                                else if ((imgArray[j] & 0xffffff) != 0x999999
                                        && (imgArray[j] & 0xff000000) == 0xff000000) {
                                    /**
                                     * 0xff - 0xff 0xff - 0x66
                                     *
                                     * x - 0xff (0xff - 0x66) ff - 0x66 = (0xff-x)*255/(0xff-0x66) =
                                     * (0xff-x)*255/0x66
                                     */
                                    // 计算alpha通道
                                    int a = (0xff - (imgArray[j] & 0xff)) * 255 / 0x66;
                                    /** 0x99 - 0xff */
                                    int r = a * 0x99 / 255 + ((c & 0xff0000) >> 16) * (255 - a)
                                            / 255;// 计算r通道
                                    // The alpha a comes from the blue channel and weighs grey 0x99
                                    // against the shop colour in each channel: blue 0xff gives a
                                    // 0, the pure colour; blue 0x99 gives a 255, pure grey; blue
                                    // 0xcc gives a 127, so with colour 0xff0000 red becomes 76 +
                                    // 128 = 204.
                                    int g = a * 0x99 / 255 + ((c & 0xff00) >> 8) * (255 - a) / 255;// 计算g通道
                                    int b = a * 0x99 / 255 + ((c & 0xff)) * (255 - a) / 255;// 计算b通道
                                    // Each blended pixel is written back fully opaque.
                                    imgArray[j] = ((r & 0xff) << 16) | ((g & 0xff) << 8)
                                            | (b & 0xff) | (0xff << 24);
                                }
                            }
                            // The tinted copy goes through the Bitmap overload of setImage, which
                            // leaves w and h as they are; the size does not change.
                            setImage(Bitmap.createBitmap(imgArray, w, h, Bitmap.Config.ARGB_8888));
                        }
                    }
                }
            }
        }
    }

    // 初始化加载地图背景
    public void initMapImage(Vector<Shop> shops) {
        // Runs only while no bitmap is held; when MarketData has no bytes for mid, im stays null
        // and setMapColor does nothing.
        if (im == null) {
            setImage(MarketData.getInstance().getMapImage(mid));
            setMapColor(shops);// 渲染商铺背景颜色
        }
    }

    @Override
    public String toString() {
        return mid;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public String getURL() {
        return this.url;
    }

    public String getU() {
        return up == null ? null : up.toString();
    }

    public String getD() {
        return down == null ? null : down.toString();
    }

    public String getL() {
        return left == null ? null : left.toString();
    }

    public String getR() {
        return right == null ? null : right.toString();
    }

    /**
     * Scales the position for zoomed drawing; at scale 1 the integer is returned as it is, and x
     * 120 at scale 0.5 gives 60.
     */
    public float getx(float s) {
        return s == 1 ? x : (x * s);
    }

    public float gety(float s) {
        return s == 1 ? y : (y * s);
    }

    public float getw(float s) {
        return s == 1 ? w : (w * s);
    }

    public float geth(float s) {
        return s == 1 ? h : (h * s);
    }

    /**
     * Raw image bytes held apart from im; decoding in this class reads the bytes from MarketData
     * instead.
     */
    public byte[] getImageByte() {
        return this.img_data;
    }

    public void setImageData(byte[] img) {
        this.img_data = img;
    }

    /**
     * Draws only when setMapColor has created a symbol for this block.
     */
    public void drawSymbol(Canvas g, float s) {
        if (syString != null)
            syString.draw(g,s);
    }

    /**
     * <p>
     * 符号类
     */
    public class SymbolString {
        /**
         * The coordinates are the block's position plus the pixel offset found in setMapColor.
         */
        private String text;
        private int x;
        private int y;

        public SymbolString(String text, int x, int y) {
            this.text = text;
            this.x = x;
            this.y = y;
        }

        public void setX(int x) {
            this.x = x;
        }

        public void setY(int y) {
            this.y = y;
        }

        public void draw(Canvas g, float s) {
            Paint p = new Paint();
            p.setColor(Color.BLACK);
            // Text size is 12 scaled by screen density plus 0.5, e.g. 24.5 at density 2.
            p.setTextSize(12 * Config.getInstance().getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
            p.setStyle(Paint.Style.STROKE);
            p.setTextAlign(Paint.Align.CENTER);
            // The paint's alignment centres the text on x, and the baseline lies 6 pixels below y.
            g.drawText(this.text,x,y + 6,p);
        }
    }
}
