/*
 * Full-screen 240x320 canvas that runs an SMS purchase flow, driven by the byte screen state: 0
 * waiting, 1 offer, 27 retry/contact, 29 cancelled, 30 result. On screens 1 and 27 the left soft
 * key switches to 0 and starts a worker thread that calls handlePayResult. handlePayResult sends
 * through SmsOrder and maps the return code to the next screen, persisting an incremented payCount
 * on success. paint re-wraps the current text into 12-character lines on every call and scrolls it
 * with firstLine. Once payCount reaches session.channel, screen 1 turns into the result screen,
 * whose right soft key returns to the game view.
 */
package main;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.GameMenuCanvas;
import unnamed.SmsOrder;

public final class PaymentCanvas extends Canvas implements Runnable {

	private SmsOrder session = new SmsOrder();
	private PayRecordStore payRecord = new PayRecordStore();
	public byte screen = 1;

	/**
	 * Output of the latest wrapText call; keyPressed uses its length as the scroll-down bound.
	 */
	private String[] lines;
	/**
	 * Index of the first line drawn at the top; handlePayResult resets it to 0.
	 */
	private byte firstLine = 0;
	private byte visibleLines = 10;
	/**
	 * Set as a side effect of wrapText and used by the paint loops to skip empty rows.
	 */
	private int lineCount;
	private huluwa midlet;
	private Font font = Font.getFont(0, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);

	public PaymentCanvas(huluwa parent) {
		this.setFullScreenMode(true);
		this.midlet = parent;
		session.loadSettings(1);
		Display.getDisplay(parent).setCurrent(this);
	}

	public final void paint(Graphics g) {
		/*
		 * 支付页面的paint方法 根据状态 绘制不同的支付页面
		 */
		g.setFont(font);
		// Case 1 can switch itself to 30 and break, so the same paint call falls through to
		// drawResult.
		switch (screen) {
		case 0:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xFFFFFF);
			g.drawString("Vui Lòng Đợi...", 120, 152, Graphics.TOP
					| Graphics.HCENTER);
			return;
		case 1:
			// Example: channel 3 and payCount 3 means the limit is reached and the result text is
			// drawn instead of the offer.
			if (PayRecordStore.payCount >= session.channel) {
				screen = 30;
				break;
			}
			screen = 1;
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xFFFFFF);
			// Re-wrapped on every repaint, so lines and lineCount always match the current count.
			lines = wrapText(session.appName + "Đã xong" + payRecord.payCount
					+ " " + (session.channel - payRecord.payCount) + " "
					+ session.channelCode);

			// Rows are 20 pixels apart here, and rows beyond lineCount stay blank.
			for (int i = 0; i < visibleLines; ++i) {
				if (i < lineCount)
					g.drawString(lines[i + firstLine], 10, i * 20, 0);
			}
			g.drawString("OK", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("Hủy", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawString("Lên/Xuống", 100, 318, Graphics.BOTTOM
					| Graphics.LEFT);
			return;
		case 27:
			drawRetry(g);
			return;
		case 29:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xFFFFFF);
			g.drawString("Hủy", 120, 160, Graphics.TOP | Graphics.HCENTER);
			g.drawString("Trở Lại", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
			return;
		case 30:
			break;
		default:
			return;
		}
		// Reached from case 1 when the limit is reached, and from case 30.
		drawResult(g);
	}

	public final void run() {

	}

	protected final void keyPressed(int keyCode) {
		/*
		 * 按键相应函数
		 * 键码：-6 左软键，-7 右软键，-1 上，-2 下
		 */
		switch (screen) {
		case 1:
			// The wait screen is set and repainted first, so it shows while the worker thread
			// blocks on sending.
			if (keyCode == -6) {
				screen = 0;
				this.repaint();
				// Sending runs on its own thread so the key event returns and the wait screen can
				// be painted.
				new PaymentRetryThread(this).start();
				return;
			} else {
				// Right soft key on the offer screen exits the whole MIDlet.
				if (keyCode == -7) {
					midlet.destroyApp(true);
				}
				if (keyCode == -1 && firstLine > 0) {
					firstLine--;
					this.repaint();
				}
				// Scrolls down only while a line remains below the window; e.g. 14 lines and 10
				// visible lets firstLine reach 4.
				if (keyCode == -2
						&& firstLine + visibleLines < lines.length) {
					firstLine++;
					this.repaint();
				}
				return;
			}
		case 27:
			if (keyCode == -6) {
				screen = 0;
				this.repaint();
				// The retry path goes through the same handlePayResult as the first attempt.
				new PaymentCheckThread(this).start();
			} else if (keyCode == -7) {
				screen = 1;
				this.repaint();
			}
			return;
		case 29:
			if (keyCode == -7) {
				screen = 1;
				this.repaint();
			}
			return;
		case 30:
			if (keyCode == -7) {
				// Sets the menu state, returns the display to the game canvas and records the
				// purchase through savePaid.
				GameMenuCanvas.state = 2;
				Display.getDisplay(huluwa.instance).setCurrent(midlet.gameView);
				huluwa.menuScreen.savePaid();
			}
			return;
		default:
			return;
		}
	}

	private void drawResult(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xFFFFFF);
		lines = wrapText(session.priceText);

		// Rows are 26 pixels apart on this screen, against 20 on the offer screen.
		for (int i = 0; i < visibleLines; ++i) {
			if (i < lineCount)
				g.drawString(lines[i + firstLine], 10, i * 26, 0);
		}
		g.drawString("Trở Lại", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private void drawRetry(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xFFFFFF);
		lines = wrapText(session.contactText);

		for (int i = 0; i < visibleLines; ++i) {
			if (i < lineCount)
				g.drawString(lines[i + firstLine], 10, i * 26, 0);
		}
		g.drawString("重试", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("Trở Lại", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Cuts text into fixed 12-character chunks without regard to words; e.g. 30 characters give
	 * chunks of 12, 12 and 6. Empty text gives zero lines. It also sets lineCount.
	 */
	private String[] wrapText(String text) {
		Vector lines = new Vector();
		int textLength = text.length();

		for (int i = 0; i < textLength; i += 12) {
			int end;
			if ((end = i + 12) > textLength)
				end = textLength;

			lines.addElement(text.substring(i, end));
		}

		String[] arr = new String[lines.size()];
		lineCount = lines.size();
		for (int i = 0; i < lineCount; i++) {
			arr[i] = (String) lines.elementAt(i);
		}
		return arr;
	}

	/**
	 * Runs on the worker thread. It resets scrolling and shows the wait screen, then maps the send
	 * result: 1 goes to 29, 2 and -1 go to 27, and 0 counts a success and returns to 1. Any other
	 * value leaves screen 0.
	 */
	static void handlePayResult(PaymentCanvas canvas) {
		/*
		 *  处理支付结果的具体函数 
		 */
		canvas.firstLine = 0;
		canvas.screen = 0;
		switch (canvas.session.sendDefaultSms()) {
		case 1:
			canvas.screen = 29;
			break;
		case 2:
			canvas.screen = 27;
			canvas.lines = SmsOrder.reasonTexts;
			break;
		case -1:
			canvas.screen = 27;
			break;
		case 0:
			// Pre-increment updates the shared count before writing, so the stored value matches;
			// e.g. 2 becomes 3 and 3 is saved. Screen 1 then compares it with the limit.
			canvas.payRecord.writeCount(++canvas.payRecord.payCount, "payRecode");
			canvas.screen = 1;
			break;
		}
		// Called from the worker thread; repaint only queues a paint on the UI thread.
		canvas.repaint();
	}
}
