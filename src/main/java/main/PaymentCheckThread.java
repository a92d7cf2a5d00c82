/*
 * Worker thread that runs one payment send for the retry screen.
 */
package main;

final class PaymentCheckThread extends Thread {

	private PaymentCanvas canvas;

	PaymentCheckThread(PaymentCanvas pay) {
		canvas = pay;
	}

	public final void run() {
		/*
		 * 支付信息提交线程 
		 */
		PaymentCanvas.handlePayResult(canvas);
	}

}
