/*
 * Loads scripted interaction entries from a binary resource, then on each findActions call moves
 * every entry matching the sender and receiver through states 0 to 4: start check, steps, finish
 * check, finish steps, and a last state. Each condition or command text goes through
 * physics.substituteValues and is evaluated by the PropertyStore fetched into helper at the start
 * of the call; true results advance states, and setPropValue writes keys onto a sprite. At most
 * one step result per call is returned, and getState then reports its entry. findActions needs
 * entries, which only load sets.
 */
package unnamed;

import java.io.DataInputStream;

public final class ScriptTable {
	private ActionEntry[] entries = null;				// 動作項目列表
	private PropertyStore helper = null;					// 對話輔助工具
	private ScreenManager context = null;					// 遊戲資訊
	private byte resultCode = 0;				// 返回代碼
	/**
	 * Flag byte paired with resultCode; both are written only together with a result, so the
	 * returned array always carries the values of that same step.
	 */
	private byte resultFlag = 0;
	/**
	 * Set to an entry's index whenever one of its step lists tries an in-range step, even one
	 * whose condition fails; it is never reset and stays -1 until then.
	 */
	private short currentIndex = -1;			// 當前操作索引
	
	// 初始化腳本表
	public ScriptTable(ScreenManager context) {
		this.context = context;
	}

	// 從檔案載入腳本表
	public final void load(String path) {
		// 開啟輸入流
		DataInputStream input = new DataInputStream(path.getClass().getResourceAsStream(path));
		// DataInputStream reads every short big-endian, and the records follow one after another
		// with no padding or separator.
		try {
			// 讀取表項目數量
			short count = input.readShort();
			// A count of zero gives an empty table, and findActions then matches nothing and
			// returns null.
			entries = new ActionEntry[count];
			
			// 逐項讀取動作資料
			for (int i = 0; i < count; i++) {
				// 初始化表項目
				entries[i] = new ActionEntry(this);
				entries[i].kind = input.readByte();			// 類型
				entries[i].startType = input.readShort();	// 觸發來源類型
				entries[i].relatedType = input.readByte();	// 觸發關聯類型
				entries[i].actorType = input.readShort();	// 互動對象類型
				entries[i].flagIndex = input.readByte();	// 標誌索引
				entries[i].finishType = input.readShort();	// 結束觸發類型
				// Every string is a signed short byte length followed by that many bytes decoded
				// as UTF-8; a negative length throws and aborts the load.
				short textLength = input.readShort();				// 開始文字長度
				byte[] textBytes = new byte[textLength];
				input.readFully(textBytes);
				entries[i].startText = new String(textBytes, "utf-8");
				textLength = input.readShort();					// 結束文字長度
				textBytes = new byte[textLength];
				input.readFully(textBytes);
				entries[i].finishText = new String(textBytes, "utf-8");
				
				// 讀取中間步驟列表
				short stepCount = input.readShort();
				// The seven step arrays are parallel: index j of each belongs to step j.
				entries[i].stepSideTypes = new short[stepCount];	// 步驟觸發方類型
				entries[i].stepResults = new String[stepCount];		// 步驟結果名稱
				entries[i].stepTexts = new String[stepCount];		// 步驟提示文字
				entries[i].stepKeys = new String[stepCount];		// 步驟事件KEY
				entries[i].stepCommands = new String[stepCount];	// 步驟指令文字
				entries[i].stepCodes = new byte[stepCount];			// 步驟返回代碼
				entries[i].stepFlags = new byte[stepCount];			// 步驟屬性標誌
				
				// 逐步讀取步驟資料
				for (int j = 0; j < stepCount; j++) {
					entries[i].stepSideTypes[j] = input.readShort();
					textLength = input.readShort();					// 步驟結果長度
					textBytes = new byte[textLength];
					input.readFully(textBytes);
					entries[i].stepResults[j] = new String(textBytes, "utf-8");
					textLength = input.readShort();					// 步驟文字提示長度
					textBytes = new byte[textLength];
					input.readFully(textBytes);
					entries[i].stepTexts[j] = new String(textBytes, "utf-8");
					textLength = input.readShort();					// 步驟事件KEY長度
					textBytes = new byte[textLength];
					input.readFully(textBytes);
					entries[i].stepKeys[j] = new String(textBytes, "utf-8");
					textLength = input.readShort();					// 步驟指令長度
					textBytes = new byte[textLength];
					input.readFully(textBytes);
					entries[i].stepCommands[j] = new String(textBytes, "utf-8");
					entries[i].stepCodes[j] = input.readByte();	// 步驟返回代碼
					entries[i].stepFlags[j] = input.readByte();	// 步驟屬性標誌
				}
				
				// 讀取初始嘗試列表
				short attemptCount = input.readShort();
				// End items carry no code or flag bytes, only a side type and three strings.
				entries[i].endSideTypes = new short[attemptCount];
				entries[i].endKeys = new String[attemptCount];
				entries[i].endTexts = new String[attemptCount];
				entries[i].endMessages = new String[attemptCount];
				// 逐項讀取初始嘗試資料
				for (int j = 0; j < attemptCount; j++) {
					entries[i].endSideTypes[j] = input.readShort();
					textLength = input.readShort();
					textBytes = new byte[textLength];
					input.readFully(textBytes);
					entries[i].endKeys[j] = new String(textBytes, "utf-8");
					textLength = input.readShort();
					textBytes = new byte[textLength];
					input.readFully(textBytes);
					entries[i].endTexts[j] = new String(textBytes, "utf-8");
					textLength = input.readShort();
					textBytes = new byte[textLength];
					input.readFully(textBytes);
					entries[i].endMessages[j] = new String(textBytes, "utf-8");
				}
				
				// 讀取結束步驟列表
				short finishCount = input.readShort();
				// Finish steps use the same seven-field layout as the steps above.
				entries[i].finishSideTypes = new short[finishCount];
				entries[i].finishResults = new String[finishCount];
				entries[i].finishTexts = new String[finishCount];
				entries[i].finishKeys = new String[finishCount];
				entries[i].finishCommands = new String[finishCount];
				entries[i].finishCodes = new byte[finishCount];
				entries[i].finishFlags = new byte[finishCount];
				// 逐項讀取結束步驟資料
				for (int j = 0; j < finishCount; j++) {
					entries[i].finishSideTypes[j] = input.readShort();
					textLength = input.readShort();
					textBytes = new byte[textLength];
					input.readFully(textBytes);
					entries[i].finishResults[j] = new String(textBytes, "utf-8");
					textLength = input.readShort();
					textBytes = new byte[textLength];
					input.readFully(textBytes);
					entries[i].finishTexts[j] = new String(textBytes, "utf-8");
					textLength = input.readShort();
					textBytes = new byte[textLength];
					input.readFully(textBytes);
					entries[i].finishKeys[j] = new String(textBytes, "utf-8");
					textLength = input.readShort();
					textBytes = new byte[textLength];
					input.readFully(textBytes);
					entries[i].finishCommands[j] = new String(textBytes, "utf-8");
					entries[i].finishCodes[j] = input.readByte();
					entries[i].finishFlags[j] = input.readByte();
				}
				
				// 讀取後續處理列表
				short postCount = input.readShort();
				// Late items are read as side type, key, command, then text; findActions evaluates
				// the text as the condition and applies the command.
				entries[i].lateSideTypes = new short[postCount];
				entries[i].lateKeys = new String[postCount];
				entries[i].lateCommands = new String[postCount];
				entries[i].lateTexts = new String[postCount];
				// 逐項讀取後續處理資料
				for (int j = 0; j < postCount; j++) {
					entries[i].lateSideTypes[j] = input.readShort();
					textLength = input.readShort();
					textBytes = new byte[textLength];
					input.readFully(textBytes);
					entries[i].lateKeys[j] = new String(textBytes, "utf-8");
					textLength = input.readShort();
					textBytes = new byte[textLength];
					input.readFully(textBytes);
					entries[i].lateCommands[j] = new String(textBytes, "utf-8");
					textLength = input.readShort();
					textBytes = new byte[textLength];
					input.readFully(textBytes);
					entries[i].lateTexts[j] = new String(textBytes, "utf-8");
				}
			}
		} catch (Exception e) {
			// A failed read ends the load here, leaving later slots of entries null; the finally
			// block still closes the stream.
			e.printStackTrace();
			System.out.println(e.toString());
		} finally {
			try {
				input.close();
			} catch (Exception e) {
			}
		}
	}

	// 獲取當前動作狀態編碼
	public final byte getState() {
		// Before any step has run currentIndex is -1, so this returns -1 without touching entries.
		if ((currentIndex >= 0) && (currentIndex < entries.length)) {
			ActionEntry current;
			return ((current=entries[currentIndex]) != null) ? current.state : -1;
		}
		return -1;
	}

	// 查找精靈間的互動動作
	public final String[] findActions(AnimationSprite sender, AnimationSprite receiver) {
		// result 為結果標識，若無結果則返回 null
        String result = null;
        // 初始化對話輔助工具
        helper = context.game.physics.props;
        // 逐項遍歷所有動作項目
        for (int entryIndex = 0; entryIndex < entries.length; entryIndex++) {
        	// 獲取當前動作項目
        	ActionEntry current = entries[entryIndex];
        	// 判斷觸發來源是否為當前發送方精靈
        	if (current.relatedType >= 0
        			? sender.world.findSprite(sender.sheetIndex, current.relatedType) == sender
        			: sender.sheetIndex == current.startType) {
        		
        		// 若項目要求指定標誌索引，判斷發送方是否具有該標誌並為目標
        		if (current.flagIndex >= 0 && ((receiver.tmpShorts == null ||
        			receiver.tmpShorts[sender.world.frameIndex] != current.flagIndex) ||
        			sender.world.findSprite(receiver.sheetIndex, current.flagIndex) != receiver)) {
    				// Only entries whose sender test passed get here: with relatedType >= 0 the
    				// sender must be the sprite findSprite returns for it, otherwise its
    				// sheetIndex must equal startType. The entry is then skipped, finish block
    				// included, when flagIndex is set and the receiver has no tmpShorts, holds
    				// another value at world.frameIndex, or is not the sprite findSprite returns
    				// for that flag.
    				continue;
        		}
        		
        		// 若接收方類型與項目指定的互動對象類型相符
        		if(receiver.sheetIndex == current.actorType) {
        			// 若項目狀態為 0，則顯示開始文字訊息
        			if (current.state == 0) {
        				// The start text is evaluated as the entry's start condition; if evaluate
        				// throws, the state stays 0 and the check repeats on the next call.
        				context.game.physics.substituteValues(sender, receiver, receiver, current.startText);
        				try {
        					// 若無文字範本或發送成功，進入後續中間步驟狀態
        					if(helper.evaluate() || current.startText.length() == 0) {
        						// An empty start text advances the state even when evaluate() reports
        						// false.
        						current.state = 1;
        					}
        						
        				} catch (Exception e) {
        					e.printStackTrace();
        					System.out.println(e.toString());
        				}
        			}
        			
        			// 若項目狀態為 1，進入後續中間步驟狀態
        			if(current.state == 1) {
        				// 循環查找有效範本步驟
        				while(result == null) {
        					// 進入下一個步驟
        					current.index++;
        					// 若當前步驟索引有效
        					if (current.index < current.stepResults.length) {
        						// 若當前步驟範本有效，則顯示文字範本
        						if (current.stepTexts[current.index].length() > 0) {
    								// index was already moved forward, so a step whose condition
    								// fails is passed over for good; with two steps, a failing
    								// step 0 moves on to step 1 in this same call. The loop stops
    								// at the first step giving a result, the next call resumes
    								// after it, and since it tests the shared result, an entry
    								// reached after another already produced one does not advance.
    								context.game.physics.substituteValues(sender, receiver, receiver, current.stepTexts[current.index]);
            						try {
            							// 若顯示成功，設定結果標識、返回代碼、屬性標誌和事件關鍵字
            							if(helper.evaluate()) {
									        // result is set only when evaluate() is true. Otherwise
									        // the loop moves on to the next step without a result.
									        result = current.stepResults[current.index];
									        // resultCode and resultFlag are returned as decimal
									        // strings, so a code of -1 becomes "-1".
									        resultCode = current.stepCodes[current.index];
									        resultFlag = current.stepFlags[current.index];
									        if (current.stepCommands[current.index].length() > 0) {
	        									context.game.physics.substituteValues(sender, receiver, receiver, current.stepCommands[current.index]);
	        									// The side type picks the sprite that receives the
	        									// key: the sender when it equals the sender's
	        									// sheetIndex, else the receiver; setPropValue gets
	        									// helper right after the command text was
	        									// substituted.
	        									context.game.physics.setPropValue(((current.stepSideTypes[current.index] == sender.sheetIndex) ? sender : receiver), current.stepKeys[current.index], helper);
	        								}
            							}
        							} catch (Exception e) {
            							// A throw from evaluate leaves result null and the loop
            							// tries the next step; a throw after result was set keeps
            							// that result.
            							System.out.println(e.toString());
        							}
        						} else {		// 若文字範本無效，直接設定結果標識等屬性
							        // A step with empty text yields its result at once, without
							        // checking evaluate().
							        result = current.stepResults[current.index];
							        resultCode = current.stepCodes[current.index];
							        resultFlag = current.stepFlags[current.index];
							        if (current.stepCommands[current.index].length() > 0) {
        								context.game.physics.substituteValues(sender, receiver, receiver, current.stepCommands[current.index]);
        								context.game.physics.setPropValue(((current.stepSideTypes[current.index] == sender.sheetIndex) ? sender : receiver), current.stepKeys[current.index], helper);
	        						}
        						}
        						// 更新當前操作索引
        						currentIndex = (short) entryIndex;
        					} else {
        						// 若無更多有效步驟，進入初始嘗試狀態
        						if (current.kind == 1) {
        							// Kind 1 entries go back to the start check after their last
        							// step; every other kind moves on to the finish phase.
        							current.state = 0;	// 返回原始狀態
        						} else {
        							current.state = 2;	// 進入初始嘗試狀態
        						}
        						// Resetting to -1 makes the next pass through the step list begin
        						// at step 0.
        						current.index = -1;
        						// 逐項顯示初始嘗試範本
        						for (int k = 0; k < current.endSideTypes.length; k++) {
        							// 若存在前置範本，顯示文字範本
        							if (current.endMessages[k].length() > 0) {
        								// End items use endMessages as the condition and endTexts
        								// as the value written under endKeys; an empty message
        								// writes unconditionally, and an empty text writes
        								// nothing.
        								context.game.physics.substituteValues(sender, receiver, receiver, current.endMessages[k]);
        								try {
        									// 前置範本發送成功後，顯示具體範本
        									if(helper.evaluate() && current.endTexts[k].length() > 0) {
        										context.game.physics.substituteValues(sender, receiver, receiver, current.endTexts[k]);
	        									context.game.physics.setPropValue(((current.endSideTypes[k] == sender.sheetIndex) ? sender : receiver), current.endKeys[k], helper);
        									}
            							} catch (Exception e) {
            								System.out.println(e.toString());
            							}
        							}
        							else if (current.endTexts[k].length() > 0) {
	        							context.game.physics.substituteValues(sender, receiver, receiver, current.endTexts[k]);
	        							context.game.physics.setPropValue(((current.endSideTypes[k] == sender.sheetIndex) ? sender : receiver), current.endKeys[k], helper);
	        						}
        						}
                				// Leaves the step loop with result possibly still null, so this
                				// entry can end the call without a result.
                				break;
        					}
        				}
        			}
        		}
        		
        		// 若接收方類型與項目指定的完成觸發類型相符
        		if(receiver.sheetIndex == current.finishType) {
        			// 若項目狀態為 2，則顯示完成文字訊息
        			if (current.state == 2) {
        				// The finish block runs after the actorType block, so when finishType
        				// equals actorType an entry that just reached state 2 there is checked
        				// here in the same call.
        				context.game.physics.substituteValues(sender, receiver, receiver, current.finishText);
        				try {
        					// 若無文字範本或發送成功，進入結束步驟狀態
        					if(helper.evaluate() || current.finishText.length() == 0) {
        						current.state = 3;	// 進入結束步驟狀態
        						current.index = -1;
        					}
        				} catch (Exception e) {
        					System.out.println(e.toString());
        				}
        			}
        			
        			// 若項目狀態為 3，進入結束步驟狀態
        			if (current.state == 3) {
        				// Same scheme as the step loop: one finish step per result, failed
        				// conditions skipped for good, and no advance once another entry already
        				// produced a result this call.
        				while (result == null) {		// 循環查找有效結束步驟
        					current.index++;	// 進入下一個步驟
        					// 若當前步驟索引有效
        					if (current.index < current.finishResults.length) {
        						// 若當前步驟範本有效，顯示文字範本
        						if (current.finishTexts[current.index].length() > 0) {
    								context.game.physics.substituteValues(sender, receiver, receiver, current.finishTexts[current.index]);
            						try {
									// 若顯示成功，設定結果標識、返回代碼、屬性標誌和事件關鍵字
            							if(helper.evaluate()) {
									        result = current.finishResults[current.index];
									        resultCode = current.finishCodes[current.index];
									        resultFlag = current.finishFlags[current.index];
									        if (current.finishCommands[current.index].length() > 0) {
	        									context.game.physics.substituteValues(sender, receiver, receiver, current.finishCommands[current.index]);
	        									context.game.physics.setPropValue(((current.finishSideTypes[current.index] == sender.sheetIndex) ? sender : receiver), current.finishKeys[current.index], helper);
	        								}
            							}
        							} catch (Exception e) {
            							System.out.println(e.toString());
        							}
        						} else {// 若文字範本無效，直接設定結果標識等屬性
							        result = current.finishResults[current.index];
							        resultCode = current.finishCodes[current.index];
							        resultFlag = current.finishFlags[current.index];
							        if (current.finishCommands[current.index].length() > 0) {
        								context.game.physics.substituteValues(sender, receiver, receiver, current.finishCommands[current.index]);
        								context.game.physics.setPropValue(((current.finishSideTypes[current.index] == sender.sheetIndex) ? sender : receiver), current.finishKeys[current.index], helper);
	        						}
        						}
        						// 更新當前操作索引
        						currentIndex = (short) entryIndex;
        					} else {
        						// 若無更多有效結束步驟，進入後續處理狀態
        						current.state = 4;	// 進入後續處理狀態
        						// No branch of findActions acts on state 4, so the entry takes no
        						// further part after this.
        						current.index = -1;
        						// 逐項遍歷並顯示後續處理範本
        						for (int j = 0; j < current.lateSideTypes.length; j++) {
        							// 若存在後續處理範本，顯示文字範本
        							if (current.lateTexts[j].length() > 0) {
        								// Late items swap the roles used by the end list:
        								// lateTexts is the condition and lateCommands the value
        								// written under lateKeys; an empty condition writes
        								// whenever a command is present.
        								context.game.physics.substituteValues(sender, receiver, receiver, current.lateTexts[j]);
        								try {
        									// 若後續處理準備完成且有指令文字，則顯示指令文字並執行事件
        									if(helper.evaluate() && current.lateCommands[j].length() > 0) {
        										context.game.physics.substituteValues(sender, receiver, receiver, current.lateCommands[j]);
	        									context.game.physics.setPropValue(((current.lateSideTypes[j] == sender.sheetIndex) ? sender : receiver), current.lateKeys[j], helper);
        									}
            							} catch (Exception e) {
            								System.out.println(e.toString());
            							}
        							}
        							else if (current.lateCommands[j].length() > 0) {
        								context.game.physics.substituteValues(sender, receiver, receiver, current.lateCommands[j]);
        								context.game.physics.setPropValue(((current.lateSideTypes[j] == sender.sheetIndex) ? sender : receiver), current.lateKeys[j], helper);
	        						}
        						}
        						break;
        					}
        				}
        			}
        		}
        	}
        }

        // 若無結果則返回 null
        if (result == null)
        	return null;

        // 返回包含結果標識、返回代碼和屬性標誌的陣列
        return new String[]{ result, "" + resultCode, "" + resultFlag };
	}
}
