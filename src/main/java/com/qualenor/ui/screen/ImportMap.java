/*
 * Imports a packaged market file, named by the intent's data path, into the market database while
 * a horizontal progress dialog tracks it. The file begins with a market label and a screen-size
 * string. Four length-prefixed sections follow, holding version records, shops, map XML documents
 * and map images, each split into records by a fixed four-byte separator. downLoad reads the
 * sections in that order, rebuilds the map and shop tables after the version section, and collects
 * map ids so that later images can be stored against the maps by position. Progress and the final
 * result go to messageHandler as messages, and the activity finishes once the result dialog is
 * dismissed.
 */
package com.qualenor.ui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

import com.qualenor.R;
import com.qualenor.data.Config;
import com.qualenor.data.database.market.Map;
import com.qualenor.data.database.market.MarketData;
import com.qualenor.data.database.market.Shop;
import com.qualenor.data.intoritem.MarketLabel;
import com.qualenor.http.ConnectQueue;
import com.qualenor.http.DownLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ImportMap extends Activity implements DownLoader {
    /**
     * Codes in a version record: code 1 sets the map version and code 2 the shop version, and
     * setVer skips any other code.
     */
    public final static short MAPVERSION = 1;
    public final static short MARKETVERSION = 2;
    /**
     * importing is used only as the dialog id; the other three are arg1 values that tell
     * messageHandler which case a message carries.
     */
    private static final int importing = 1;
    private static final int importSuccess = 2;
    private static final int importFailed = 3;
    private static final int updateProgress = 4;
    private ProgressDialog progressDialog;

    /*
     * 导入进度和结果的消息处理器
     */
    private Handler messageHandler = new Handler() {
        // Runs on the thread that created the handler, here the activity's own, so downLoad
        // reaches the dialogs only through these messages. Every failure message sets obj, which
        // becomes the alert text. Both outcomes dismiss the progress dialog first and end the
        // activity when the alert is dismissed.
        public void handleMessage(Message msg) {
            if (msg.arg1 == importFailed) {
                progressDialog.dismiss();
                AlertDialog dl = new AlertDialog.Builder(ImportMap.this)
                        .setIcon(
                                R.drawable.alert_dialog_icon)
                        .setTitle(R.string.STR_IMPORT_FAILED)
                        .setMessage(msg.obj.toString())
                        .setPositiveButton(R.string.STR_OK, null).create();
                dl.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                dl.show();
            } else if (msg.arg1 == importSuccess) {
                progressDialog.dismiss();
                AlertDialog dl = new AlertDialog.Builder(ImportMap.this)
                        .setIcon(
                                R.drawable.alert_dialog_icon)
                        .setMessage(R.string.STR_IMPORT_SUCCESS).setPositiveButton(
                                R.string.STR_OK, null).create();
                dl.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                dl.show();
            } else if (msg.arg1 == updateProgress) {
                // arg2 is the number of bytes consumed since the previous record of the current
                // section, separator included.
                progressDialog.incrementProgressBy(msg.arg2);
            }
        }
    };
    /**
     * Set in onCreate before the dialog is built, because onCreateDialog sizes the bar by this
     * file's length.
     */
    private File importFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title must be requested before any content is set, and its layout is applied
        // after setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(new View(this));
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_main);
        importFile = new File(this.getIntent().getData().getPath());
        // On first use, showDialog builds the dialog through onCreateDialog, which assigns
        // progressDialog, so the next line can reset it.
        showDialog(importing);
        progressDialog.setProgress(0);
        // Registers this activity as a DownLoader with the shared ConnectQueue; the import itself
        // is in downLoad.
        ConnectQueue.getInstance().addDL(this);
    }

    public Dialog onCreateDialog(int id) {
        Dialog dl = null;
        if (id == importing) {
            ProgressDialog prgdl = new ProgressDialog(this);
            prgdl.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            prgdl.setIcon(R.drawable.alert_dialog_icon);
            prgdl.setTitle(getResources().getString(R.string.STR_IMPORTING) + "," + getResources().getString(R.string.STR_PLEASEWAIT));
            prgdl.setMax((int) importFile.length());
            // Kept in progressDialog so that onCreate and the handler can update the same dialog.
            dl =
                    this.progressDialog = prgdl;
        }
        return dl;
    }

    /**
     * The order of steps is fixed: the shop, map and image sections are written into tables that
     * are dropped and rebuilt only after the version section has been parsed. Any IOException or
     * NullPointerException, including a bad section length, ends the import and its text becomes
     * the failure message. The database and streams are closed in every case.
     */
    public void downLoad() {
        FileInputStream fis = null;
        DataInputStream dis = null;
        ByteArrayOutputStream baos = null;
        String error = null;
        try {
            fis = new FileInputStream(importFile);
            dis = new DataInputStream(fis);
            // The first header string names the market; the label receives the parsed versions and
            // is reset on failure.
            marketLabel = MarketLabel.getMarketLabel(dis.readUTF());
            int pr = 0;
            // The second header string must equal the pixel count of the resolution class this
            // device falls into.
            String filesize = dis.readUTF();
            //匹配屏幕分辨率
            String msz = "";
            String rsc = "";
            // Each msz is the product of its rsc. For example, a 320*480 screen has 153600 pixels,
            // which is not below 133600 but is below 300000, so the file must carry "153600".
            int pixels = Config.getInstance().getWidth() * Config.getInstance().getHeight();
            if (36608 > pixels) {
                msz = "20480";
                rsc = "128*160";
            } else if (72000 > pixels) {
                msz = "36608";
                rsc = "176*208";
            } else if (133600 > pixels) {
                msz = "76800";
                rsc = "240*320";
            } else if (300000 > pixels) {
                msz = "153600";
                rsc = "320*480";
            } else {
                msz = "384000";
                rsc = "480*800";
            }
            //如果屏幕分辨率不同，退出
            if (!filesize.equals(msz)) {
                String errorMsg = getString(R.string.STR_SCREENSIZE_WRONG) +
                        rsc + getString(R.string.STR_SCREENSIZE_WRONG_SUFFIX);
                Message msg = new Message();
                msg.arg1 = importFailed;
                msg.obj = errorMsg;
                messageHandler.sendMessage(msg);
                return;
            }
            //导入地图
            int l = readSectionLength(dis);
            byte[] data = new byte[l];
            fis.read(data);
            baos = new ByteArrayOutputStream();
            int i = 0;
            while (i < l) {
                // A record ends only where all four separator bytes fit before the end of the
                // array; the separator is skipped and belongs to no record.
                if (i + 3 < l && data[i] == 108 && data[i + 1] == 105 && data[i + 2] == 110 && data[i + 3] == 101) {
                    i += 4;
                    setVer(baos.toByteArray());
                    baos.close();
                    baos = new ByteArrayOutputStream();
                    Message msg = new Message();
                    msg.arg1 = updateProgress;
                    // Example: records of 10 and 6 bytes put separators at 10 and 20, so i becomes
                    // 14 and then 24, and the bar advances by 14 and then by 10.
                    msg.arg2 = (i - pr);
                    pr = i;
                    messageHandler.sendMessage(msg);
                    continue;
                }
                baos.write(data[i]);
                i++;
            }
            baos.close();
            // pr restarts at zero because i restarts for each section.
            pr = 0;
            // Opening with the new label and rebuilding both tables makes the import replace the
            // earlier map and shop data rather than merge with it.
            MarketData.getInstance(marketLabel, null).open();
            MarketData.getInstance().dropMap();
            MarketData.getInstance().dropShop();
            MarketData.getInstance().buildDB();
            //店铺
            l = readSectionLength(dis);
            data = new byte[l];
            fis.read(data);
            baos = new ByteArrayOutputStream();
            i = 0;
            while (i < l) {
                if (i + 3 < l && data[i] == 108 && data[i + 1] == 105 && data[i + 2] == 110 && data[i + 3] == 101) {
                    i += 4;
                    addShop(baos.toByteArray());
                    baos.close();
                    baos = new ByteArrayOutputStream();

                    Message msg = new Message();
                    msg.arg1 = updateProgress;
                    msg.arg2 = (i - pr);
                    pr = i;
                    messageHandler.sendMessage(msg);
                    continue;
                }
                baos.write(data[i]);
                i++;
            }
            baos.close();
            pr = 0;
            //地图
            mapIds = new ArrayList<String>();
            l = readSectionLength(dis);
            data = new byte[l];
            fis.read(data);
            baos = new ByteArrayOutputStream();
            i = 0;
            while (i < l) {
                if (i + 3 < l && data[i] == 108 && data[i + 1] == 105 && data[i + 2] == 110 && data[i + 3] == 101) {
                    i += 4;
                    addMap(baos.toByteArray());
                    baos.close();
                    baos = new ByteArrayOutputStream();

                    Message msg = new Message();
                    msg.arg1 = updateProgress;
                    msg.arg2 = (i - pr);
                    pr = i;
                    messageHandler.sendMessage(msg);
                    continue;
                }
                baos.write(data[i]);
                i++;
            }
            baos.close();
            pr = 0;
            //地图图片
            l = readSectionLength(dis);
            data = new byte[l];
            fis.read(data);
            baos = new ByteArrayOutputStream();
            i = 0;
            int id = 0;
            while (i < l) {
                if (i + 3 < l && data[i] == 108 && data[i + 1] == 105 && data[i + 2] == 110 && data[i + 3] == 101) {
                    i += 4;
                    byte[] da = baos.toByteArray();
                    if (id < mapIds.size()) {
                        MarketData.getInstance().updateMapImage(mapIds.get(id), da);
                    }
                    id++;
                    baos.close();
                    baos = new ByteArrayOutputStream();
                    Message msg = new Message();
                    msg.arg1 = updateProgress;
                    msg.arg2 = (i - pr);
                    pr = i;
                    messageHandler.sendMessage(msg);
                    continue;
                }
                baos.write(data[i]);
                i++;
            }
            baos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            error = e.toString();
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            error = e.toString();
        } finally {
            // Closed here so that an early return or an exception still releases the database.
            if (MarketData.getInstance() != null) {
                MarketData.getInstance().close();
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error != null && marketLabel != null) {
            // The versions may already be the package's while its data is only partly in, so they
            // are cleared and the next visit downloads the place again.
            marketLabel.setMapVer(0);
            marketLabel.setShopVer(0);
        }
        // Reached after success or a caught exception; error decides which case messageHandler
        // shows.
        Message msg = new Message();
        msg.arg1 = error == null ? importSuccess : importFailed;
        msg.obj = error;
        messageHandler.sendMessage(msg);
    }

    private MarketLabel marketLabel;

    /**
     * Rejects a negative length, or one larger than the whole file, before it is used to size an
     * array.
     */
    private int readSectionLength(DataInputStream dis) throws IOException {
        int len = dis.readInt();
        if (len < 0 || len > importFile.length()) {
            throw new IOException("Invalid section length: " + len);
        }
        return len;
    }

    /**
     * Part of DownLoader; the import offers no hint text.
     */
    public String getHint() {
        return null;
    }

    /**
     * The payload from getConfigData holds repeated pairs of a short code and a UTF string that is
     * parsed as an integer version. A missing payload leaves the versions unchanged. A truncated
     * pair ends parsing, and the pairs before it stay applied.
     */
    public void setVer(byte[] b) {
        byte[] cd = getConfigData(b);
        if (cd == null || cd.length == 0)
            return;
        try {
            //id,ver
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(cd));
            while (in.available() > 0) {
                short code = in.readShort();
                String val = in.readUTF();
                if (code == MAPVERSION) {
                    marketLabel.setMapVer(Integer.parseInt(val));

                } else if (code == MARKETVERSION) {
                    marketLabel.setShopVer(Integer.parseInt(val));

                }
            }
            in.close();

        } catch (IOException e) {
        }
    }

    /**
     * Type byte that marks a record getConfigData accepts.
     */
    static final byte DATA_RECORD = 2;

    /**
     * Layout: a type byte, then for DATA_RECORD a short key length, the key, and a payload that
     * runs to the end and is returned. For example, the bytes 2, 0, 3, three key bytes and two
     * more bytes return those last two bytes. Any other type, a key length outside the remaining
     * bytes, or input that is too short returns null.
     */
    public byte[] getConfigData(byte[] b) {
        ByteArrayInputStream is = null;
        DataInputStream dis = null;
        try {
            is = new ByteArrayInputStream(b);
            dis = new DataInputStream(is);
            byte type = dis.readByte();
            switch (type) {
                case DATA_RECORD:
                    short keyLen = dis.readShort();
                    if (keyLen < 0 || keyLen > is.available()) {
                        return null;
                    }
                    byte[] key = new byte[keyLen];
                    is.read(key);
                    byte[] realData = new byte[is.available()];
                    is.read(realData);
                    return realData;
                default:
            }
        } catch (IOException e) {

        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Reads id, name and type, then places the fourth string: without '^' it goes to far, and with
     * '^' it starts other. Every later string is joined to other with '|'. Example: id, name,
     * type, "12", "a^b", "c" give far "12" and other "a^b|c". A record cut short still inserts a
     * Shop, with the unread fields null.
     */
    public void addShop(byte[] data) {
        //marketdataInfo
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        String id = null;
        String name = null;
        String distype = null;
        String far = null;
        StringBuffer other = new StringBuffer();
        try {
            id = dis.readUTF();
            name = dis.readUTF();
            distype = dis.readUTF();
            String fourth = dis.readUTF();
            if (fourth.indexOf('^', 0) == -1) {
                far = fourth;
            } else {
                other.append(fourth);
            }
            // 读到数据末尾时以异常结束
            while (true) {
                if (other.length() != 0) {
                    other.append("|");
                }
                other.append(dis.readUTF());
            }
        } catch (IOException e) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        MarketData.getInstance().insertShop(new Shop(id, name, distype, far, other.toString()));
    }

    /**
     * Ids of inserted maps in file order, created anew by each downLoad.
     */
    private ArrayList<String> mapIds;

    /**
     * Parses one record as a UTF-8 XML document with namespace processing on, builds a Map from
     * the parser, stores it and records its id for the image section. Parse or read errors are
     * printed, and the record is left out.
     */
    private void addMap(byte[] da) {
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(da);
            XmlPullParser parser = null;
            try {
                XmlPullParserFactory factory =
                        XmlPullParserFactory.newInstance();
                parser = factory.newPullParser();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
            try {
                parser.setInput(is, "UTF-8");
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                Map m = new Map(parser);
                MarketData.getInstance().insertMap(m);
                mapIds.add(m.getId());
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
