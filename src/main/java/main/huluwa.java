/*
 * MIDlet entry point that builds the shared screen manager, message, menu and game screens in its
 * constructor. It then loads tips and save data and makes GameCanvas current. The screens are
 * exposed through static fields that other classes reach via instance, menuScreen and gameScreen.
 * startApp and pauseApp carry screenManager.mode across a pause, and destroyApp flags the game
 * canvas to exit before ending the MIDlet.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameMenuCanvas;
import unnamed.GameScreen;
import unnamed.LoadingScreen;
import unnamed.MessageScreen;
import unnamed.SaveManager;
import unnamed.ScreenManager;

/*
 * 游戏MIDLET类，继承自MIDLET
 */
public class huluwa extends MIDlet {
	/**
	 * -1 means no pause has been recorded yet, so startApp falls back to mode 0.
	 */
	private byte savedMode = -1; // 保存状态
	public static huluwa instance = null; // 单例模式
	public GameCanvas gameView = null; // 主画面 类GameCanvas实例
	public static ScreenManager screenManager = null; // 界面管理器 screenManager实例
	public static GameMenuCanvas menuScreen = null; // 主菜单界面
	public static GameScreen gameScreen = null; // 游戏主画面
	public static boolean interrupted = false;

	public huluwa() {

		// 初始化单例
		instance = this;
		// 初始化屏幕管理器
		huluwa.screenManager = new ScreenManager();
		// A failure while building screens is only printed, and the constructor continues, so the
		// static screen fields may stay null.
		try {
			// 加载各界面
			new MessageScreen("load", screenManager); // 加载界面
			menuScreen = new GameMenuCanvas("mainmenu", screenManager); // 主菜单界面
			// 加载游戏主画面
			gameScreen = new GameScreen("gameScreen", screenManager);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.toString());
		}

		// 读取加载界面的提示文本
		LoadingScreen.tips = GameScreen.readLines("/LodingTalk.bin");
		System.out.println();
		// 设置主菜单为屏幕管理器的当前界面
		screenManager.setScreen(menuScreen);
		SaveManager.initRecordStore(); // 初始化存储
		SaveManager.loadMapData(); // 加载游戏数据
		// 主画面是否等于空 等于空初始化主画面
		if (gameView == null) {
			gameView = new GameCanvas(screenManager);
		}
		// 设置主面板 至 设备的当前画面
		Display.getDisplay(instance).setCurrent(gameView);
	}

	/**
	 * Runs on first start and on every resume, restoring the mode stored by pauseApp.
	 */
	public void startApp() {
		// 有保存的状态则恢复 否则置零
		if (savedMode >= 0) {
			screenManager.mode = savedMode;
		} else {
			screenManager.mode = 0;
		}
	}

	/**
	 * The mode is saved only while a game canvas exists.
	 */
	public void pauseApp() {
		if (gameView != null) {
			gameView.paused = true;
			savedMode = screenManager.mode;
		}
	}

	/**
	 * Raises exitRequested and drops the canvas reference, then waits one second before
	 * notifyDestroyed ends the MIDlet.
	 */
	public void destroyApp(boolean unconditional) {
		if (gameView != null) {
			gameView.exitRequested = true;
			gameView = null;
		}
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		notifyDestroyed();
	}
}
