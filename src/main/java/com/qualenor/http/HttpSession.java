/*
 * Sends requests to HTTP endpoints and passes each reply either to a SAX handler, to an XMLParser
 * callback, back to the caller as raw bytes, or to a callback that gets the open connection. All
 * five methods follow the same steps: build a HttpURLConnection with timeouts from an integer
 * resource, send a POST (with a body) or a GET, treat any status other than 200 as failure, and
 * read the reply. Three of them first check the Config OFFLINE property and send nothing when it
 * equals Config.TRUE. The XMLParser methods report each failure by calling parser(null). Two of
 * them pause ConnectQueue during blocking network work and resume it afterwards.
 */
package com.qualenor.http;

import android.sax.Element;

import com.qualenor.R;
import com.qualenor.data.Config;
import com.qualenor.data.XMLParser;
import com.qualenor.utils.Encrypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 *
 * @说明 : http数据交互的处理类
 */
public class HttpSession {
    /**
     * Session cookie shared by every caller in the process. Only communicateSecurityData uses it:
     * it fills the cookie from the first 200 reply that arrives while the cookie is null, and
     * sends it with each request after that. No shown code resets it.
     */
    public static String cookie;


    /**
     * 访问地址
     *
     * @param destUrl 访问地址
     * @param data    上传数据
     * @param bsh     访问完成后处理上传的数据
     */
    public static Element communicateSeverData(String destUrl, byte[] data, BaseSaxHandler bsh) {
        // Only this method checks for a missing Config instance; the others call
        // Config.getInstance() straight away.
        if (Config.getInstance() == null)
            return null;

        // In offline mode nothing is sent and the handler gets no callback, not even
        // connectFailed.
        if (Config.getInstance().getProperty(Config.OFFLINE).equals(Config.TRUE)) {
            return null;
        }

        HttpURLConnection con = null;
        OutputStream out = null;
        try {
            // openConnection only creates the connection object; no network traffic happens until
            // connect() further down.
            URL url = new URL(destUrl);
            con = (HttpURLConnection) url.openConnection();
            // The read timeout is twice the connect timeout. For example, a resource value of
            // 10000 gives 10000 ms to connect and 20000 ms for each read.
            con.setConnectTimeout(Config.getInstance().getApplicationContext()
                    .getResources().getInteger(R.attr.HttpTimeout));
            con.setReadTimeout(Config.getInstance().getApplicationContext()
                    .getResources().getInteger(R.attr.HttpTimeout) * 2);
        } catch (MalformedURLException e1) {
            // A malformed URL leaves con null and returns without calling bsh.connectFailed. Only
            // an IOException from openConnection notifies the handler.
            e1.printStackTrace();
        } catch (IOException e1) {
            // The handler hears about the failure here, and then the con == null check below
            // returns.
            bsh.connectFailed(destUrl);
            e1.printStackTrace();
        }

        // Reached when URL parsing or openConnection failed. out has not been assigned yet at this
        // point.
        if (con == null) {
            // 网路出故障了
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        try {
            try {
                // Request settings must be in place before connect(); getOutputStream then sends
                // the request body.
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setDoInput(true);
                con.connect();
                out = con.getOutputStream();
                out.write(data, 0, data.length);
                out.flush();
                out.close();
                // Reading the status code waits for the server to answer. A non-200 status returns
                // without calling connectFailed.
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
            } catch (SocketTimeoutException e1) {
                // Timeouts and other I/O errors while sending are handled the same way: notify the
                // handler, drop the connection, return null.
                bsh.connectFailed(destUrl);
                con.disconnect();
                return null;
            } catch (IOException e1) {
                bsh.connectFailed(destUrl);
                con.disconnect();
                return null;
            }
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        InputStream in = null;
        ByteArrayOutputStream bos = null;
        ByteArrayInputStream byteInput = null;
        try {
            // The whole reply is copied into memory in 512-byte chunks before parsing, so a reply
            // of 1300 bytes takes three reads (512, 512, 276) and a fourth read returns -1.
            byte[] buf = new byte[512];
            in = con.getInputStream();
            int len;
            bos = new ByteArrayOutputStream();
            while ((len = in.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            byteInput = new ByteArrayInputStream(bos.toByteArray());
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                SAXParser parser = factory.newSAXParser();
                XMLReader xmlreader = parser.getXMLReader();
                // bsh receives the SAX events as the ContentHandler, so the parsed result lives in
                // the handler and not in a return value.
                xmlreader.setContentHandler(bsh);
                xmlreader.parse(new InputSource(byteInput));
            } catch (ParserConfigurationException e) {
                // Parse errors are only logged. Processing continues to the normal close and
                // return, and bsh keeps whatever it received before the error.
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
            byteInput.close();
            bos.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (RuntimeException e) {
            // A RuntimeException, for example from the parser, is swallowed and the method returns
            // null without logging.
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (bos != null) {
                    bos.close();
                }
                if (byteInput != null) {
                    byteInput.close();
                }
                // The finally block always runs, so the connection is disconnected on every path
                // after the reply has started.
                con.disconnect();
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Every return in this method gives null; the caller gets its results only through bsh.
        return null;
    }

    /**
     * 访问地址
     *
     * @param xmlParser 解析返回的数据
     * @param destUrl   访问地址
     * @param data      上传数据
     */
    public static void communicateSeverData(XMLParser xmlParser, String destUrl, byte[] data) {
        // Offline mode still calls parser(null), so the caller's parser sees "no response" the
        // same way it sees a failed request.
        if (Config.getInstance().getProperty(Config.OFFLINE).equals(Config.TRUE)) {
            try {
                xmlParser.parser(null);
            } catch (XmlPullParserException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } else {
            URL url = null;
            HttpURLConnection con = null;
            OutputStream out = null;
            try {
                url = new URL(destUrl);
                con = (HttpURLConnection) url.openConnection();
                // An empty Content-Type header is set explicitly on the request.
                con.setRequestProperty("Content-Type", "");
                con.setConnectTimeout(Config.getInstance().getApplicationContext()
                        .getResources().getInteger(R.attr.HttpTimeout));
                con.setReadTimeout(Config.getInstance().getApplicationContext()
                        .getResources().getInteger(R.attr.HttpTimeout) * 2);
            } catch (MalformedURLException e) {
                // Each failure path calls xmlParser.parser(null) and then returns, so the
                // XMLParser hears about the outcome either way. Exceptions thrown by that null
                // call are only logged.
                try {
                    xmlParser.parser(null);
                } catch (XmlPullParserException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
                return;
            } catch (IOException e) {
                try {
                    xmlParser.parser(null);
                } catch (XmlPullParserException | IOException e1) {
                    e.printStackTrace();
                }
                e.printStackTrace();
                return;
            }

            try {
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setDoInput(true);
                // The queue is stopped while the connection opens and the body is written, and
                // started again after the body is flushed.
                ConnectQueue.stop();
                con.connect();
                out = con.getOutputStream();
                out.write(data, 0, data.length);
                out.flush();
                out.close();
                ConnectQueue.start();

                // A non-200 status counts as no response: the parser gets null and the method
                // returns before reading the body.
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    try {
                        xmlParser.parser(null);
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }
            } catch (SocketTimeoutException e1) {
                // The catch handlers log their own exception; in this block that is e1, not the
                // exception from parser(null).
                try {
                    xmlParser.parser(null);
                } catch (XmlPullParserException | IOException e) {
                    e1.printStackTrace();
                }
                e1.printStackTrace();
                con.disconnect();
                return;
            } catch (IOException e2) {
                try {
                    xmlParser.parser(null);
                } catch (XmlPullParserException | IOException e) {
                    e2.printStackTrace();
                }
                e2.printStackTrace();
                con.disconnect();
                return;
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The queue is started again here before the reply is read, and the finally block
            // below starts it once more.
            ConnectQueue.start();
            InputStream in = null;
            try {
                XmlPullParser xpp = null;
                in = con.getInputStream();
                try {
                    // If the factory fails, xpp stays null and the next block goes on with it.
                    xpp = XmlPullParserFactory.newInstance().newPullParser();
                } catch (XmlPullParserException e2) {
                    e2.printStackTrace();
                }
                try {
                    // The reply is decoded as UTF-8 whatever charset the server declares, and
                    // namespace processing is switched on before parsing starts.
                    xpp.setInput(in, "UTF-8");
                    xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                    // The parser reads straight from the network stream, so read timeouts can
                    // occur inside xmlParser.parser.
                    xmlParser.parser(xpp);
                } catch (XmlPullParserException e1) {
                }
                in.close();
            } catch (IOException e1) {
                // An I/O error while reading only restarts the queue and logs; unlike the send
                // phase, it does not call parser(null) here.
                ConnectQueue.start();
                e1.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    con.disconnect();
                    // This start call runs on every path that reaches the reply phase, including
                    // failed reads.
                    ConnectQueue.start();
                    System.gc();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 调用接口,返回接口回应的内容
     */
    public static byte[] getByteArray(String destUrl) {
        // Offline mode returns null, which looks the same to the caller as a network failure or a
        // non-200 reply.
        if (Config.getInstance().getProperty(Config.OFFLINE).equals(Config.TRUE)) {
            return null;
        }

        HttpURLConnection con = null;
        OutputStream out = null;
        try {
            URL url = new URL(destUrl);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(Config.getInstance().getApplicationContext()
                    .getResources().getInteger(R.attr.HttpTimeout));
            con.setReadTimeout(Config.getInstance().getApplicationContext()
                    .getResources().getInteger(R.attr.HttpTimeout) * 2);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        if (con == null) {
            // 网路出故障了
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        int code;
        try {
            // A plain GET with no request body, so getOutputStream is never called and out stays
            // null.
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.connect();
            code = con.getResponseCode();
        } catch (SocketTimeoutException e1) {
            e1.printStackTrace();
            con.disconnect();
            return null;
        } catch (IOException e1) {
            e1.printStackTrace();
            con.disconnect();
            return null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only a 200 reply gives a byte array; any other status gives null and the body is not
        // read.
        if (code != HttpURLConnection.HTTP_OK) {
            return null;
        }

        InputStream in = null;
        ByteArrayOutputStream bos = null;
        byte[] buf = new byte[512];
        int len;
        try {
            in = con.getInputStream();
            bos = new ByteArrayOutputStream();
            // Reads until end of stream, growing the in-memory buffer 512 bytes at a time. An
            // empty body gives an empty array, not null.
            while ((len = in.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            // Closing a ByteArrayOutputStream has no effect, so toByteArray after close still
            // returns everything that was written.
            bos.close();
            in.close();
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (RuntimeException e) {
            // Runtime errors while reading also give null, without logging.
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (bos != null) {
                    bos.close();
                }
                con.disconnect();
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 加密上传数据,解密并解析返回结果,保存服务器返回的cookie
     */
    public static void communicateSecurityData(XMLParser xmlParser, String destUrl, byte[] data) {
        // As with the plain variant, offline mode hands null to the parser and sends nothing.
        if (Config.getInstance().getProperty(Config.OFFLINE).equals(Config.TRUE)) {
            try {
                xmlParser.parser(null);
            } catch (XmlPullParserException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return;
        }

        HttpURLConnection con = null;

        try {
            URL url = new URL(destUrl);
            con = (HttpURLConnection) url.openConnection();
            // The empty Content-Type and the stored cookie are set before connect(), because
            // request headers cannot change once the connection is open.
            con.setRequestProperty("Content-Type", "");
            con.setConnectTimeout(Config.getInstance().getApplicationContext()
                    .getResources().getInteger(R.attr.HttpTimeout));
            con.setReadTimeout(Config.getInstance().getApplicationContext()
                    .getResources().getInteger(R.attr.HttpTimeout) * 2);
            // The cookie is sent only after an earlier successful secure call has stored it.
            if (cookie != null) {
                con.setRequestProperty("cookie", cookie);
            }
        } catch (MalformedURLException e) {
            try {
                xmlParser.parser(null);
            } catch (XmlPullParserException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
            return;
        } catch (IOException e) {
            try {
                xmlParser.parser(null);
            } catch (XmlPullParserException | IOException e1) {
                e.printStackTrace();
            }
            e.printStackTrace();
            return;
        }

        OutputStream out = null;
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setDoInput(true);
            ConnectQueue.stop();
            con.connect();
            out = con.getOutputStream();
            // Only the body is encrypted; the URL and headers go out as they are. The server must
            // send back a body that Encrypt.decoding can reverse.
            byte[] encrypted = Encrypt.encoding(data);
            out.write(encrypted, 0, encrypted.length);
            out.flush();
            out.close();
            ConnectQueue.start();

            // The code reaches the cookie step only with a 200 status, because any other status
            // returns just before it.
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                try {
                    xmlParser.parser(null);
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }

            if (code == HttpURLConnection.HTTP_OK) {
                // The first Set-Cookie value is kept for the rest of the process. Later replies
                // never replace it while it is non-null.
                if (cookie == null) {
                    cookie = con.getHeaderField("set-cookie");
                }
            }
        } catch (SocketTimeoutException e1) {
            try {
                xmlParser.parser(null);
            } catch (XmlPullParserException | IOException e) {
                e1.printStackTrace();
            }
            e1.printStackTrace();
            con.disconnect();
            return;
        } catch (IOException e2) {
            try {
                xmlParser.parser(null);
            } catch (XmlPullParserException | IOException e) {
                e2.printStackTrace();
            }
            e2.printStackTrace();
            con.disconnect();
            return;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The queue is started here as well as after the write; the read loop then stops it again
        // around each blocking read.
        ConnectQueue.start();
        InputStream in = null;
        ByteArrayOutputStream bos = null;
        ByteArrayInputStream bis = null;
        byte[] buf = new byte[512];
        int len = 0;
        try {
            in = con.getInputStream();
            bos = new ByteArrayOutputStream();
            // Each read is wrapped in stop and start, so the queue is paused only while a read
            // blocks and runs while a chunk is buffered.
            while (true) {
                ConnectQueue.stop();
                len = in.read(buf);
                ConnectQueue.start();
                if (len == -1) {
                    break;
                }
                bos.write(buf, 0, len);
            }
            // Decryption needs the complete body, so the reply is buffered fully before it is
            // decoded and parsed.
            byte[] resultByte = bos.toByteArray();

            resultByte = Encrypt.decoding(resultByte);
            bis = new ByteArrayInputStream(resultByte);

            XmlPullParser xpp = null;
            try {
                xpp = XmlPullParserFactory.newInstance().newPullParser();
            } catch (XmlPullParserException e2) {
                e2.printStackTrace();
            }
            try {
                // The decrypted bytes are parsed as UTF-8 with namespace processing on, the same
                // as the plain XMLParser variant.
                xpp.setInput(bis, "utf-8");
                xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                xmlParser.parser(xpp);
            } catch (XmlPullParserException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            in.close();
        } catch (IOException e1) {
            ConnectQueue.start();
            // The reply broke off before it was whole: the parser hears of it as of no response.
            try {
                xmlParser.parser(null);
            } catch (XmlPullParserException | IOException e) {
                e1.printStackTrace();
            }
            e1.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (bos != null) {
                    bos.close();
                }
                if (bis != null) {
                    bis.close();
                }
                con.disconnect();
                // The queue is started again in the finally block, so it is resumed even if a read
                // failed while the queue was stopped.
                ConnectQueue.start();
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 调用远程程序返回结果
     *
     * @param httpUrl         地址
     * @param connectCallBack 连接成功后的回调
     */
    public static void connectHttp(String httpUrl, ConnectCallBack connectCallBack) {
        // There is no offline check or Config null check here. The URL is fetched with GET, and on
        // a 200 reply the open connection is passed to the callback.
        HttpURLConnection con = null;

        OutputStream out = null;
        try {
            URL url = new URL(httpUrl);
            con = (HttpURLConnection) url.openConnection();
            // Same timeouts as the other methods: a connect timeout from the integer resource, and
            // a read timeout twice as long.
            con.setConnectTimeout(Config.getInstance().getApplicationContext()
                    .getResources().getInteger(R.attr.HttpTimeout));
            con.setReadTimeout(Config.getInstance().getApplicationContext()
                    .getResources().getInteger(R.attr.HttpTimeout) * 2);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // A bad URL or a failed openConnection returns silently, and the callback is never called.
        if (con == null) {
            // 网路出故障了
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        int code;
        try {
            // No request body is sent; connect and getResponseCode do the whole exchange up to the
            // status line.
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.connect();
            code = con.getResponseCode();
        } catch (SocketTimeoutException e1) {
            e1.printStackTrace();
            con.disconnect();
            return;
        } catch (IOException e1) {
            e1.printStackTrace();
            con.disconnect();
            return;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // For a non-200 status the method returns without a callback, so the caller cannot tell
        // this case from a network failure.
        if (code != HttpURLConnection.HTTP_OK) {
            return;
        }

        try {
            if (out != null) {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On success the callback gets the connection still open, with the reply body unread.
        // Reading the body and disconnecting are left to the callback, because this method does
        // neither.
        connectCallBack.CallBack(con);
    }
}
