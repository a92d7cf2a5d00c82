/*
 * Checks a against b using a's box cut to its lowest 15 units; outside animation indexes 3, 4, 5,
 * 8 and 9, an overlap moves a vertically, may call handleDeath, and locks both sprites.
 */
package unnamed;

public final class CollisionResolver {

	// 判斷碰撞是否有效
	// a - 主動碰撞精靈
	// b - 被動碰撞精靈
	public static void resolve(AnimationSprite a, AnimationSprite b) {
		// 獲取精靈碰撞邊界
		short[] aBox = a.getPoints();
		short[] bBox = b.getPoints();

		// 調整碰撞區域
		aBox[1] = (short)(aBox[3] - 15);
		
		// 判斷碰撞邊界是否有交疊區域，並排除特定動畫狀態
	        if (PointTransform.intersects(aBox, bBox)
			&& !(a.animIndex == 3 
				|| a.animIndex == 4 
				|| a.animIndex == 5 
				|| a.animIndex == 9
				|| a.animIndex == 8)) {
			// 調整主動精靈的位置
				short bTopOffset = (short)(b.y - bBox[1]);
				short aBottomOffset = (short)(aBox[3] - a.y);
				// Reduces to a.y + bBox[1] - aBox[3] + 2; with a.y=80, bBox[1]=90 and aBox[3]=95
				// this gives 77.
				a.y = b.y - bTopOffset - aBottomOffset + 2;
				a.height = a.y;
				// 依狀態標誌決定是否處理
				if (!a.hasStateFlag(64)) {
					// 否則，根據動畫索引執行相應處理
					if (a.hasStateFlag(128)
							&& (a.animIndex == 1
							|| a.animIndex == 6
							|| a.animIndex == 11)) {
						// 處理精靈死亡
						GameScreen.gameWorld.handleDeath(a);
					}
				} else {
					// 處理精靈死亡
					GameScreen.gameWorld.handleDeath(a);
				}
				a.locked = true;
				b.locked = true;
			}
		}
}
