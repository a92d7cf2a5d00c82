/*
 * Sends a text message whose payload is built from settings in bundled resources. The constructor
 * reads /hn/w.w for a serial, a payload suffix, a keyword and a destination number, and uses
 * "NOFILE" for both serial and suffix when no suffix could be read. loadSettings separately reads
 * /hn/u.u into the public channel, name, code, price and contact fields. sendDefaultSms sends the
 * keyword, plus the suffix unless the serial is "0", and returns a byte result code.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javax.microedition.io.Connector;

public final class SmsOrder {
    private String smsKeyword = "X47";
    private long smsPort = 10667766L;
    private String configSerial = null;
    private String payloadSuffix = null;
    public int channel = 1;
    public String appName = null;
    public String channelCode = null;
    public String priceText = null;
    public String contactText = null;
    /**
     * A heading and five causes that a failed send may have.
     */
    public static final String[] reasonTexts = new String[]{"原因可能如下:",
            "并非中国移动用户", "电话卡已经过期", "余额不足", "信号不足", "其它"};
    private static String gameName = "游戏";

    static {
        new StringBuffer().append("如果按支付后,直接转到用户取消页面,请按下面步骤设置:^完全退出游戏,然后游戏->").append(gameName).append("->右软键更多->权限->信息功能->选择'每次询问',").append("再重新打开'").append(gameName).append("'就可以付费,并进行游戏.").append("^").append("本游戏收费暂时不支持索爱K700C,K300C,诺基亚的QD和7650").toString();
    }

    public SmsOrder() {
        String loaded;
        if ((loaded = loadConfig()) != null)
            this.payloadSuffix = loaded;
        else {
            this.configSerial = "NOFILE";
            this.payloadSuffix = "NOFILE";
        }
    }

    /**
     * Reads in order an int serial, an int and a long that are appended to the serial to form the
     * returned suffix, a UTF keyword and a long destination. Serial 5, int 12 and long 300 give
     * "512300". Returns null when the resource is missing or the early reads fail; if a later read
     * fails, the default keyword or destination stays.
     */
    private String loadConfig() {
        String ret = null;
        InputStream is = this.getClass().getResourceAsStream("/hn/w.w");
        DataInputStream dis = new DataInputStream(is);
        if (is != null) {
            try {
                this.configSerial = String.valueOf(dis.readInt());
                ret = new StringBuffer().append(this.configSerial).append(dis.readInt()).append(dis.readLong()).toString();
                this.smsKeyword = dis.readUTF();
                this.smsPort = dis.readLong();
            } catch (IOException ioError) {
                ioError.printStackTrace();
            } finally {
                try {
                    dis.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Skips one leading byte, then reads a byte channel and four UTF strings. The loop runs once,
     * so only the first record is read.
     */
    public final void loadSettings(int index) {
        InputStream is = this.getClass().getResourceAsStream("/hn/u.u");
        DataInputStream dis = new DataInputStream(is);
        if (is != null) {
            try {
                dis.skipBytes(1);
                for (int i = 0; i <= 0; ++i) {
                    this.channel = dis.readByte();
                    this.appName = dis.readUTF();
                    this.channelCode = dis.readUTF();
                    this.priceText = dis.readUTF();
                    this.contactText = dis.readUTF();
                }
            } catch (IOException ioError) {
                ioError.printStackTrace();
            } finally {
                try {
                    dis.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        }
    }

    public final byte sendDefaultSms() {
        return this.sendSms(this.smsPort, this.smsKeyword);
    }

    /**
     * Result codes: 0 sent, 1 for a SecurityException, -1 for any other non-IO exception, and 2
     * for an IOException or a quick return.
     */
    private byte sendSms(long port, String keyword) {
        int result = 2;
        MessageConnection conn = null;
        TextMessage msg = null;
        long time = 0L;

        try {
            // The same sms address, built from the destination number, is used both to open the
            // connection and as the message address.
            String addr = new StringBuffer().append("sms://").append(port).toString();
            conn = (MessageConnection) Connector.open(addr);
            msg = (TextMessage) conn.newMessage("text");
            msg.setAddress(addr);
            // Serial "0" sends the keyword alone; otherwise the suffix is appended, so keyword "K"
            // with suffix "512300" sends "K512300".
            if (this.configSerial.equals("0")) {
                msg.setPayloadText(keyword);
            } else {
                msg.setPayloadText(new StringBuffer().append(keyword).append(this.payloadSuffix).toString());
            }
            // time stays 0 if anything fails before this point, so the elapsed check below keeps
            // that failure code.
            time = System.currentTimeMillis();
            conn.send(msg);
            result = 0;
        } catch (SecurityException securityError) {
            result = 1;
        } catch (IOException ioError) {
        } catch (Exception exception) {
            result = -1;
        } finally {
            try {
                if (conn != null) conn.close();
            } catch (IOException ignored) {
                ignored.printStackTrace();
            }
        }

        // A send that returns almost at once is treated as not sent
        if (System.currentTimeMillis() - time < 200L) result = 2;
        return (byte) result;
    }
}
