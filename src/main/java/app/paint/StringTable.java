/*
 * Keeps the program's user-facing texts in a fixed array that other classes read directly by
 * index, as ToolPanel does for its mode and toggle labels. The constructor loads English text into
 * all 62 slots, loadJapanese overwrites each of those same slots with Japanese text, and setString
 * replaces a single entry. Because callers address entries by number, each index must keep the
 * same meaning in both languages and after any setString call.
 */
package app.paint;

public class StringTable{
	
	/**
	 * The size of 62 fixes the valid indices at 0..61, so a read or setString with any other index
	 * throws ArrayIndexOutOfBoundsException.
	 */
	String[] strings = new String[62];
	
	/**
	 * Every index from 0 to 61 gets a value here, so no entry is null before loadJapanese or
	 * setString run.
	 */
	public StringTable(){
		strings[0]  = new String("save");
		strings[1]  = new String("save error;");
		strings[2]  = new String("now saving....");
		strings[3]  = new String("save finished");
		strings[4]  = new String("exit");
		strings[5]  = new String("text input");
		strings[6]  = new String("Image data transfer error. Please retry.");
		strings[7]  = new String("Now saving...");
		strings[8]  = new String("Saving process is finished.");
		strings[9]  = new String("Exit the application?");
		strings[10] = new String("Input text:");
		// Indices 11-14 and 52-55 are the eight mode names ToolPanel picks by its blend mode 0..7.
		// Indices 16 and 17 are its OFF/ON toggle labels.
		strings[11] = new String("NORMAL");
		strings[12] = new String("AND");
		strings[13] = new String("SCREEN");
		strings[14] = new String("OVERLAY");
		// ToolPanel's mode list skips this slot and goes from index 14 straight to 52 for its
		// fifth mode.
		strings[15] = new String("HARD");
		strings[16] = new String("OFF");
		strings[17] = new String("ON");
		strings[18] = new String("PAINT MODE");
		strings[19] = new String("COLOR RANGE");
		strings[20] = new String("ERASE MODE");
		strings[21] = new String("BRUSH");
		strings[22] = new String("AIR BRUSH");
		strings[23] = new String("ANG:");
		strings[24] = new String("X:");
		strings[25] = new String("Y:");
		strings[26] = new String("CURVE TYPE");
		strings[27] = new String("BEZIE");
		strings[28] = new String("SPLINE");
		strings[29] = new String("PLAIN");
		strings[30] = new String("BOLD");
		strings[31] = new String("ITALIC");
		strings[32] = new String("Vertical");
		strings[33] = new String("Horizontal");
		strings[34] = new String("Image Quality");
		strings[35] = new String("OK");
		strings[36] = new String("Cancel");
		strings[37] = new String("Save this image?");
		strings[38] = new String("JOIN");
		strings[39] = new String("COPY");
		strings[40] = new String("MASK");
		// Same text as index 11, but kept as its own slot so that either can be changed alone
		// through setString.
		strings[41] = new String("NORMAL");
		strings[42] = new String("REVERSE");
		strings[43] = new String("Too large file size error!!");
		strings[44] = new String("Preview");
		strings[45] = new String("Color Sampling");
		strings[46] = new String("Brushes Customizing");
		strings[47] = new String("Spacing Interval");
		strings[48] = new String("Restoring the image");
		strings[49] = new String("Please wait until the image is restored completely.");
		strings[50] = new String("CUSTOM");
		strings[51] = new String("Create a new brush by using a 40x40 image block on the left-top of the canvas");
		strings[52] = new String("HARDLIGHT");
		strings[53] = new String("SOFTLIGHT");
		strings[54] = new String("ADD");
		strings[55] = new String("SUBTRACT");
		strings[56] = new String("Mode");
		strings[57] = new String("ALL LAYERS");
		strings[58] = new String("WATER");
		strings[59] = new String("INCREMENT");
		strings[60] = new String("Restore your drawing?");
		strings[61] = new String("ANTIALIASING");
	}

	/**
	 * Replaces one entry with a new String holding the same characters. A null str makes the
	 * String constructor throw NullPointerException, and an index outside 0..61 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setString(int stringId, String str){
		strings[stringId] = new String(str);
	}

	
	/**
	 * Overwrites all 62 entries with Japanese text at the same indices, so callers need no change.
	 * Entries set earlier with setString are lost, and a later setString call still overrides the
	 * Japanese text.
	 */
	public void loadJapanese(){
		strings[0]  = new String("セーブ");
		strings[1]  = new String("セーブエラー");
		strings[2]  = new String("セーブ処理中");
		strings[3]  = new String("セーブ終了");
		strings[4]  = new String("終了");
		strings[5]  = new String("テキスト入力");
		strings[6]  = new String("セーブエラーが発生しました。");
		strings[7]  = new String("セーブ処理中です。");
		strings[8]  = new String("セーブが完了しました。");
		strings[9]  = new String("アプリケーションを終了しますか？");
		strings[10] = new String("テキスト");
		strings[11] = new String("通常");
		strings[12] = new String("乗算");
		strings[13] = new String("スクリーン");
		strings[14] = new String("オーバーレイ");
		strings[15] = new String("ハードライト");
		strings[16] = new String("オフ");
		strings[17] = new String("オン");
		strings[18] = new String("ペイントモード");
		strings[19] = new String("色の範囲");
		strings[20] = new String("消しゴムの種類");
		strings[21] = new String("ブラシ状");
		strings[22] = new String("エアブラシ状");
		strings[23] = new String("角度");
		strings[24] = new String("横");
		strings[25] = new String("縦");
		strings[26] = new String("曲線の種類");
		strings[27] = new String("ベジェ");
		strings[28] = new String("スプライン");
		// Indices 11, 29 and 41 all hold this same Japanese word.
		strings[29] = new String("通常");
		strings[30] = new String("太字");
		strings[31] = new String("斜体");
		strings[32] = new String("縦書き");
		strings[33] = new String("横書き");
		strings[34] = new String("画像品質");
		// OK stays in Latin letters in both languages.
		strings[35] = new String("OK");
		strings[36] = new String("キャンセル");
		strings[37] = new String("セーブしますか？");
		strings[38] = new String("結合");
		strings[39] = new String("コピー");
		strings[40] = new String("マスク");
		strings[41] = new String("通常");
		strings[42] = new String("反転");
		strings[43] = new String("画像サイズが大きすぎます。画像品質を下げて下さい。");
		strings[44] = new String("プレビュー");
		strings[45] = new String("色の間引き");
		strings[46] = new String("ブラシのカスタマイズ");
		strings[47] = new String("描画間隔");
		strings[48] = new String("画像復元中");
		strings[49] = new String("画像が完全に復元されるまでお待ち下さい");
		strings[50] = new String("カスタム");
		strings[51] = new String("キャンバス左上40x40のイメージを利用して新しいブラシを作成する");
		strings[52] = new String("ハードライト");
		strings[53] = new String("ソフトライト");
		strings[54] = new String("加算");
		strings[55] = new String("減算");
		strings[56] = new String("モード");
		strings[57] = new String("全てのレイヤー");
		strings[58] = new String("水彩風");
		strings[59] = new String("重ね塗り");
		strings[60] = new String("編集中のデータを復元しますか？");
		strings[61] = new String("アンチエイリアス");
	}

}
