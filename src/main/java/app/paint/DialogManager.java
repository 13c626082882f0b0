package app.paint;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * Dialogs
 */
public class DialogManager implements WindowListener, ActionListener, ItemListener {

	/**
	 * Each dialog field must be set before its show method is called; the show methods dereference
	 * it directly.
	 */
	Dialog promptDialog;		//dialogs
	Dialog saveDialog;			//dialogs
	Dialog exitDialog;			//dialogs
	Dialog restoringDialog;			//dialogs
	Dialog textDialog;			//dialogs
	Dialog saveErrorDialog;			//dialogs
	Dialog savingDialog;		//dialogs
	Dialog savedDialog;			//dialogs
	Dialog previewDialog;		//dialogs
	Dialog brushDialog;			//dialog for choosing a brush image
	Dialog tooLargeDialog;		//dialogs
	Dialog typeDialog;			//dialog for selecting drawing opearion type
	Frame ownerFrame;			//window frame
	TextField textField;		//text field for inputting text
	TextField sizeField;		//text field for inputting size
	TextField spacingField;		//text field for inputting spacing value
	Choice fontStyleChoice;		//pop-up menu which is for choosing font style
	Choice fontChoice;			//pop-up menu which is for choosing font
	Choice directionChoice;			//pop-up menu which is for choosing text direction
	Choice qualityChoice;			//pop-up menu which is for choosing image quality
	StringTable messages;		//Strings collection
	Checkbox optionBox;			//check buttons
	CheckboxGroup typeGroup;	//check buttons forming group
	Checkbox[] typeBoxes;		//check buttons for selecting drawing opearion type
	/**
	 * Row 0 and row 1 of each table hold the same entries in the same order, and both rows are
	 * picked by the same index n. Only 0 and 1 are valid values of n, and the rows must keep equal
	 * length.
	 */
	static final String commandNames[][] = { 
		{"All Steps","Undo","Redo","Clear","Max Layer","Freehand","Line","Rectangle","Circle",
				"Box Fill","Circle Fill","Curve","Bucket","Copy","Rotate","Updown","Rightleft",
				"Move","Text","Marquee","Lasso","Wand","Dropper"}, 
		{"総ステップ数","アンドゥ","リドゥ","全消し","最大レイヤ数","自由曲線","ライン","ボックス","サークル",
		"ボックスフィル","サークルフィル","曲線","バケツ","コピー","拡大回転","上下反転",
		"左右反転","移動","テキスト","ボックス選択","なげ縄","自動選択","スポイト"}	};
	static final String toolNames[][] = { 
		{"Pencil","Brush","Airbrush","Eraser","Dodge","Burn","Tone 1/4","Tone 1/2","Tone 3/4",
				"Finger","Blur"}, 
		{"鉛筆","ブラシ","エアブラシ","消しゴム","覆い焼き","焼き込み","トーン1/4","トーン1/2","トーン3/4",
		"指","ぼかし"}	};
	static final String shortcutKeys[][] = { 
		{"Toolbox","Select","Editing","View","None","Undo","Zoom In","Feather","Redo",
				"Zoom Out","Inverse","Dropper","Zoom In / Out","Feather","Dropper",
				"Move","Inverse","Clear","Direct Zoom","Compact Toolbox","Clear","Direct Zoom"}, 
		{"ツールボックス","選択","編集","表示","解除","アンドゥ","拡大","再選択","リドゥ","縮小","反転",
		"スポイト","拡大/縮小","再選択","スポイト","移動","反転","全消し","倍率選択",
		"コンパクト化","全消し","倍率選択"}	};
	static final String optionLabels[][] = { 
		{"Other Tips","Vertical","Horizontal","By 1 pixel","Limit to 45 degrees","Regular circle",
				"Regular rectangle","Start from the center","Start from the center",
				"Added to the area","Subtracted from the area","Rotate all",
				"Flip all","Get the alpha channel","Copy with alpha channels"}, 
		{"TIPS","垂直移動","水平移動","1ドット移動","45度単位","真円","正方形",
		"中心点から","中心点から","選択領域に追加","選択領域から削除",
		"全画面を回転","全画面を反転","透明度も取得","透明度付きコピー"}	};
	static final String toolLabels[][] = { 
		{"Move Tool","Move Tool","Move Tool","Line Tool","Circle Tool","Rectangle Tool",
				"Circle Tool","Rectangle Tool","Select Tool","Select Tool","Rotate Tool",
				"Flip Tool","Dropper Tool","Copy Tool"}, 
		{"移動ツール","移動ツール","移動ツール","ラインツール","サークルツール","ボックスツール",
		"サークルツール","ボックスツール","選択ツール","選択ツール","拡大回転ツール",
		"反転ツール","スポイトツール","コピーツール"}	};
	boolean confirmed;		//flag for confirming dialog operation
	boolean previewPressed;	//flag for pressing preview button
	boolean subsampled;		//state of the option check button
	boolean newBrushPressed;	//flag for pressing new brush button
	int selectedIndex;		//index number of the selected image
	int selectedType;		//index number of drawing opearion type
	CheckboxGroup imageGroup;	//check buttons forming group
	Checkbox[] imageBoxes;		//check buttons for images

	/**
	 * shows shortcuts
	 */
	public void showShortcuts(int n, Point loc, Dimension size, Frame owner) {
		//create dialog
		Dialog infoDialog=new Dialog(owner,"Short cut keys",true);
		infoDialog.setResizable(false);
		infoDialog.setLayout(new BorderLayout());
		infoDialog.addWindowListener(this);

		//create panel for showing shortcut keys
		Container infoPanel=new Panel(new GridLayout(6,6));
		infoPanel.add(new Label(shortcutKeys[n][0],Label.LEFT));
		infoPanel.add(new Label("",Label.LEFT));
		infoPanel.add(new Label("",Label.LEFT));
		infoPanel.add(new Label("",Label.LEFT));
		infoPanel.add(new Label("",Label.LEFT));
		infoPanel.add(new Label("",Label.LEFT));
		infoPanel.add(new Label("F: "+commandNames[n][5],Label.LEFT));
		infoPanel.add(new Label("S: "+commandNames[n][6],Label.LEFT));
		infoPanel.add(new Label("C: "+commandNames[n][7],Label.LEFT));
		infoPanel.add(new Label("D: "+commandNames[n][8],Label.LEFT));
		infoPanel.add(new Label("G: "+commandNames[n][9],Label.LEFT));
		infoPanel.add(new Label("H: "+commandNames[n][10],Label.LEFT));
		infoPanel.add(new Label("J: "+commandNames[n][11],Label.LEFT));
		infoPanel.add(new Label("K: "+commandNames[n][12],Label.LEFT));
		infoPanel.add(new Label("[: "+commandNames[n][13],Label.LEFT));
		infoPanel.add(new Label("]: "+commandNames[n][14],Label.LEFT));
		infoPanel.add(new Label(".: "+commandNames[n][15],Label.LEFT));
		infoPanel.add(new Label("/: "+commandNames[n][16],Label.LEFT));
		infoPanel.add(new Label("V: "+commandNames[n][17],Label.LEFT));
		infoPanel.add(new Label("T: "+commandNames[n][18],Label.LEFT));
		infoPanel.add(new Label("M: "+commandNames[n][19],Label.LEFT));
		infoPanel.add(new Label("L: "+commandNames[n][20],Label.LEFT));
		infoPanel.add(new Label("W: "+commandNames[n][21],Label.LEFT));
		infoPanel.add(new Label("I: "+commandNames[n][22],Label.LEFT));
		infoPanel.add(new Label("P: "+toolNames[n][0],Label.LEFT));
		infoPanel.add(new Label("B: "+toolNames[n][1],Label.LEFT));
		infoPanel.add(new Label("A: "+toolNames[n][2],Label.LEFT));
		infoPanel.add(new Label("E: "+toolNames[n][3],Label.LEFT));
		infoPanel.add(new Label("N: "+toolNames[n][4],Label.LEFT));
		infoPanel.add(new Label("O: "+toolNames[n][5],Label.LEFT));
		infoPanel.add(new Label("X: "+toolNames[n][6],Label.LEFT));
		infoPanel.add(new Label("Y: "+toolNames[n][7],Label.LEFT));
		infoPanel.add(new Label("Z: "+toolNames[n][8],Label.LEFT));
		infoPanel.add(new Label("U: "+toolNames[n][9],Label.LEFT));
		infoPanel.add(new Label("R: "+toolNames[n][10],Label.LEFT));
		infoDialog.add(infoPanel,BorderLayout.NORTH);
		Container infoPanel2=new Panel(new GridLayout(7,3));
		// The three headings fill the first row of this three-column grid.
		infoPanel2.add(new Label(shortcutKeys[n][1],Label.LEFT));
		infoPanel2.add(new Label(shortcutKeys[n][2],Label.LEFT));
		infoPanel2.add(new Label(shortcutKeys[n][3],Label.LEFT));
		infoPanel2.add(new Label("Ctrl + D: "+shortcutKeys[n][4],Label.LEFT));
		infoPanel2.add(new Label("Ctrl + Z or U "+shortcutKeys[n][5],Label.LEFT));
		infoPanel2.add(new Label("Ctrl + L or A "+shortcutKeys[n][6],Label.LEFT));
		infoPanel2.add(new Label("Ctrl + F "+shortcutKeys[n][7],Label.LEFT));
		infoPanel2.add(new Label("Ctrl + Y or R "+shortcutKeys[n][8],Label.LEFT));
		infoPanel2.add(new Label("Ctrl + S "+shortcutKeys[n][9],Label.LEFT));
		infoPanel2.add(new Label("Ctrl + G "+shortcutKeys[n][10],Label.LEFT));
		infoPanel2.add(new Label("Right Click "+shortcutKeys[n][11],Label.LEFT));
		infoPanel2.add(new Label("+/- "+shortcutKeys[n][12],Label.LEFT));
		infoPanel2.add(new Label("Ctrl + Shift + D "+shortcutKeys[n][13],Label.LEFT));
		infoPanel2.add(new Label("Ctrl + Click "+shortcutKeys[n][14],Label.LEFT));
		infoPanel2.add(new Label("Spacebar "+shortcutKeys[n][15],Label.LEFT));
		infoPanel2.add(new Label("Ctrl + Shift + I "+shortcutKeys[n][16],Label.LEFT));
		infoPanel2.add(new Label("DEL "+shortcutKeys[n][17],Label.LEFT));
		infoPanel2.add(new Label("0-9 "+shortcutKeys[n][18],Label.LEFT));
		infoPanel2.add(new Label("Ctrl + X "+shortcutKeys[n][19],Label.LEFT));
		infoPanel2.add(new Label("BS "+shortcutKeys[n][20],Label.LEFT));
		infoPanel2.add(new Label("Ctrl + 0-9 "+shortcutKeys[n][21],Label.LEFT));
		infoDialog.add(infoPanel2,BorderLayout.CENTER);

		//create panel for showing option labels
		Container infoPanel3=new Panel(new GridLayout(8,2));
		// The heading and one blank label fill the first row of this two-column grid.
		infoPanel3.add(new Label(optionLabels[n][0],Label.LEFT));
		infoPanel3.add(new Label("",Label.LEFT));
		infoPanel3.add(new Label(toolLabels[n][0]+" + Ctrl: "+optionLabels[n][1],Label.LEFT));
		infoPanel3.add(new Label(toolLabels[n][1]+" + Alt: "+optionLabels[n][2],Label.LEFT));
		infoPanel3.add(new Label(toolLabels[n][2]+" + Cursor keys: "+optionLabels[n][3],Label.LEFT));
		infoPanel3.add(new Label(toolLabels[n][3]+" + Shift: "+optionLabels[n][4],Label.LEFT));
		infoPanel3.add(new Label(toolLabels[n][4]+" + Shift: "+optionLabels[n][5],Label.LEFT));
		infoPanel3.add(new Label(toolLabels[n][5]+" + Shift: "+optionLabels[n][6],Label.LEFT));
		infoPanel3.add(new Label(toolLabels[n][6]+" + Alt: "+optionLabels[n][7],Label.LEFT));
		infoPanel3.add(new Label(toolLabels[n][7]+" + Alt: "+optionLabels[n][8],Label.LEFT));
		infoPanel3.add(new Label(toolLabels[n][8]+" + Shift: "+optionLabels[n][9],Label.LEFT));
		infoPanel3.add(new Label(toolLabels[n][9]+" + Alt: "+optionLabels[n][10],Label.LEFT));
		infoPanel3.add(new Label(toolLabels[n][10]+" + Control: "+optionLabels[n][11],Label.LEFT));
		infoPanel3.add(new Label(toolLabels[n][11]+" + Control: "+optionLabels[n][12],Label.LEFT));
		infoPanel3.add(new Label(toolLabels[n][12]+" + Control: "+optionLabels[n][13],Label.LEFT));
		infoPanel3.add(new Label(toolLabels[n][13]+" + Shift: "+optionLabels[n][14],Label.LEFT));
		infoDialog.add(infoPanel3,BorderLayout.SOUTH);

		//show info dialog
		infoDialog.pack();
		Dimension dialogSize=infoDialog.getSize();
		// Centres the dialog on the owner's area: with loc.x = 100, size.width = 800 and a
		// 300-wide dialog, x = 100 + 250 = 350. A dialog larger than the area is shifted left or
		// up past loc.
		infoDialog.setLocation(loc.x + (size.width - dialogSize.width)/2, 
			loc.y + (size.height - dialogSize.height)/2);
		infoDialog.show();
	}

	/**
	 * shows statistics
	 */
	public void showStatistics(int n, Point loc, Dimension size, Frame owner, int totalSteps, int undos, int redos, int clears, int maxLayers, 
			int[] penUses, int[] toolUses, int minutes, int seconds) {
		//create dialog
		Dialog infoDialog=new Dialog(owner,"About this work...",true);
		infoDialog.setResizable(false);
		infoDialog.setLayout(new BorderLayout());
		infoDialog.addWindowListener(this);

		//create panel for showing result data
		Container infoPanel=new Panel(new FlowLayout());
		infoPanel.add(new Label(commandNames[n][0]+":"+String.valueOf(totalSteps),Label.LEFT));
		infoPanel.add(new Label(commandNames[n][1]+":"+String.valueOf(undos),Label.LEFT));
		infoPanel.add(new Label(commandNames[n][2]+":"+String.valueOf(redos),Label.LEFT));
		infoPanel.add(new Label(commandNames[n][3]+":"+String.valueOf(clears),Label.LEFT));
		infoPanel.add(new Label(commandNames[n][4]+":"+String.valueOf(maxLayers),Label.LEFT));
		// minutes is split into hours and minutes with no zero padding: minutes = 135 and seconds
		// = 7 show "2:15:7".
		infoPanel.add(new Label(String.valueOf(minutes/60)+":"+String.valueOf(minutes%60)+":"+String.valueOf(seconds),Label.LEFT));
		infoDialog.add(infoPanel,BorderLayout.NORTH);
		Container infoPanel2=new Panel(new GridLayout(7,5));
		// toolUses index = commandNames index - 5, and at least 17 entries are read.
		// penUses needs at least 11 entries.
		infoPanel2.add(new Label(commandNames[n][5]+":"+String.valueOf(toolUses[0]),Label.LEFT));
		infoPanel2.add(new Label(commandNames[n][6]+":"+String.valueOf(toolUses[1]),Label.LEFT));
		infoPanel2.add(new Label(commandNames[n][7]+":"+String.valueOf(toolUses[2]),Label.LEFT));
		infoPanel2.add(new Label(commandNames[n][8]+":"+String.valueOf(toolUses[3]),Label.LEFT));
		infoPanel2.add(new Label(commandNames[n][9]+":"+String.valueOf(toolUses[4]),Label.LEFT));
		infoPanel2.add(new Label(commandNames[n][10]+":"+String.valueOf(toolUses[5]),Label.LEFT));
		infoPanel2.add(new Label(commandNames[n][11]+":"+String.valueOf(toolUses[6]),Label.LEFT));
		infoPanel2.add(new Label(commandNames[n][12]+":"+String.valueOf(toolUses[7]),Label.LEFT));
		infoPanel2.add(new Label(commandNames[n][13]+":"+String.valueOf(toolUses[8]),Label.LEFT));
		infoPanel2.add(new Label(commandNames[n][14]+":"+String.valueOf(toolUses[9]),Label.LEFT));
		infoPanel2.add(new Label(commandNames[n][15]+":"+String.valueOf(toolUses[10]),Label.LEFT));
		infoPanel2.add(new Label(commandNames[n][16]+":"+String.valueOf(toolUses[11]),Label.LEFT));
		infoPanel2.add(new Label(commandNames[n][17]+":"+String.valueOf(toolUses[12]),Label.LEFT));
		infoPanel2.add(new Label(commandNames[n][18]+":"+String.valueOf(toolUses[13]),Label.LEFT));
		infoPanel2.add(new Label(commandNames[n][19]+":"+String.valueOf(toolUses[14]),Label.LEFT));
		infoPanel2.add(new Label(commandNames[n][20]+":"+String.valueOf(toolUses[15]),Label.LEFT));
		infoPanel2.add(new Label(commandNames[n][21]+":"+String.valueOf(toolUses[16]),Label.LEFT));
		infoPanel2.add(new Label(toolNames[n][0]+":"+String.valueOf(penUses[0]),Label.LEFT));
		infoPanel2.add(new Label(toolNames[n][1]+":"+String.valueOf(penUses[1]),Label.LEFT));
		infoPanel2.add(new Label(toolNames[n][2]+":"+String.valueOf(penUses[2]),Label.LEFT));
		infoPanel2.add(new Label(toolNames[n][3]+":"+String.valueOf(penUses[3]),Label.LEFT));
		infoPanel2.add(new Label(toolNames[n][4]+":"+String.valueOf(penUses[4]),Label.LEFT));
		infoPanel2.add(new Label(toolNames[n][5]+":"+String.valueOf(penUses[5]),Label.LEFT));
		infoPanel2.add(new Label(toolNames[n][6]+":"+String.valueOf(penUses[6]),Label.LEFT));
		infoPanel2.add(new Label(toolNames[n][7]+":"+String.valueOf(penUses[7]),Label.LEFT));
		infoPanel2.add(new Label(toolNames[n][8]+":"+String.valueOf(penUses[8]),Label.LEFT));
		infoPanel2.add(new Label(toolNames[n][9]+":"+String.valueOf(penUses[9]),Label.LEFT));
		infoPanel2.add(new Label(toolNames[n][10]+":"+String.valueOf(penUses[10]),Label.LEFT));
		infoDialog.add(infoPanel2,BorderLayout.CENTER);

		//show info dialog
		infoDialog.pack();
		Dimension dialogSize=infoDialog.getSize();
		infoDialog.setLocation(loc.x + (size.width - dialogSize.width)/2, 
			loc.y + (size.height - dialogSize.height)/2);
		infoDialog.show();
	}
	
	/**
	 * Constructor of Dialog Manager
	 */
	public DialogManager(StringTable messages) {
		this.messages=messages;	/*set Strings collection*/
	}

	/**
	 * finalize
	 */
	protected void finalize() {
		/*clean other objects*/
		ownerFrame=null;
		// Every dialog field must be set before this runs; a null one throws here, and the lines
		// after it are skipped.
		promptDialog.dispose();
		saveDialog.dispose();
		exitDialog.dispose();
		restoringDialog.dispose();
		textDialog.dispose();
		saveErrorDialog.dispose();
		savingDialog.dispose();
		savedDialog.dispose();
		previewDialog.dispose();
		brushDialog.dispose();
		tooLargeDialog.dispose();
		typeDialog.dispose();
		textField=null;
		fontChoice=null;
		fontStyleChoice=null;
		spacingField=null;
		directionChoice=null;
		qualityChoice=null;
		optionBox=null;
		imageGroup=null;
		imageBoxes=null;
		typeGroup=null;
	}

	/**
	 * initializes controls
	 */
	public void initControls(Component owner, boolean qualities[], int quality) {
		textField=new TextField("",25);	//create text field
		sizeField=new TextField("20");	//create text field
		spacingField=new TextField("5");	//create text field
		fontStyleChoice=new Choice();	//create pop-up menu with font style
		directionChoice=new Choice();	//create pop-up menu with text direction
		qualityChoice=new Choice();	//create pop-up menu with image quality

		//add items to pop-up menu
		String[] fontStyles={messages.strings[29],messages.strings[30],messages.strings[31]};
		for(int i=0;i<fontStyles.length;i++) {
			fontStyleChoice.addItem(fontStyles[i]);
		}

		fontChoice=new Choice();	//create pop-up menu which has font list

		//add items to pop-up menu
		String[] fontLists={"TimesRoman","Helvetica","Dialog","Courier","DialogInput","Serif","SansSerif","Monospaced"};
		for(int i=0;i<fontLists.length;i++) {
			fontChoice.addItem(fontLists[i]);
		}

		//add items to pop-up menu
		String[] directions={messages.strings[33],messages.strings[32]};
		for(int i=0;i<directions.length;i++) {
			directionChoice.addItem(directions[i]);
		}


		//add enabled items to pop-up menu
		String[] qualityLists={"0","5","10","15","20","25","30","35","40","45","50","55","60","65",
				"70","75","80","85","90","95"};
		// n counts only the items actually added, so select(n) points into the visible list. With
		// qualities = {false, true, true, ...} and quality 10, the items are "5", "10", ... and
		// select(1) picks "10". A quality that is not enabled or not a multiple of 5 selects
		// nothing here, and the Choice stays on its first item.
		int n=0;
		for(int i=0;i<qualityLists.length;i++) {
			// qualities must hold at least 20 entries, one per quality in qualityLists.
			if(qualities[i]==true) {
				qualityChoice.addItem(qualityLists[i]);
			if(qualityLists[i].equals(String.valueOf(quality))) {	//set default quality
				qualityChoice.select(n);
			} 
			n++;
			}
		} 
		optionBox=new Checkbox();	//create check button
	}

	/**
	 * builds dialog
	 */
	public void buildDialog(Dialog dialog, String label, int type, String other) {

		//build dialog
		dialog.setResizable(false);
		dialog.setLayout(new BorderLayout());
		dialog.removeWindowListener(this);
		dialog.addWindowListener(this);

		//build panel for selecting a font
		if(type==2) {	
			Container fontPanel=new Panel(new FlowLayout());
			fontPanel.add(sizeField);
			fontPanel.add(new Label("pt",Label.LEFT));
			fontPanel.add(fontChoice);
			fontPanel.add(fontStyleChoice);
			fontPanel.add(directionChoice);
			dialog.add(fontPanel,BorderLayout.NORTH);
			Container textPanel=new Panel(new FlowLayout());
			textPanel.add(new Label(label,Label.LEFT));
			textPanel.add(textField);
			dialog.add(textPanel,BorderLayout.CENTER);
		} 

		//build panel for selecting an image quality and the option
		else if(type==4) {
			Container labelPanel=new Panel(new GridLayout(0,1));
			labelPanel.add(new Label(label,Label.CENTER));
			if(other!=null) {
				labelPanel.add(new Label(other,Label.CENTER));
			}
			dialog.add(labelPanel,BorderLayout.NORTH);
			Container textPanel=new Panel(new GridLayout(2,2));
			textPanel.add(new Label(messages.strings[34]));
			textPanel.add(qualityChoice);
			// qualityChoice and optionBox are shared components. AWT gives a component only one
			// parent, so adding them here takes them out of any earlier dialog, and the quality
			// selection carries over between dialogs.
			optionBox.setLabel(messages.strings[45]);
			optionBox.removeItemListener(this);
			optionBox.addItemListener(this);
			textPanel.add(optionBox);
			// Pressing this button sets previewPressed and also disposes the dialog, because
			// textPanel is added directly to the dialog.
			Button previewButton=new Button(messages.strings[44]);
			textPanel.add(previewButton);
			dialog.add(textPanel,BorderLayout.CENTER);
			previewButton.addActionListener(this);
		} 

		//build panel for showing message
		else {
			Container labelPanel=new Panel(new GridLayout(0,1));
			labelPanel.add(new Label(label,Label.CENTER));
			if(other!=null) {
				labelPanel.add(new Label(other,Label.CENTER));
			}
			dialog.add(labelPanel,BorderLayout.CENTER);
		}

		//build panel for pressing buttons
		if(type!=3) {
			Container buttonPanel=new Panel(new FlowLayout());
			Button okButton=new Button(messages.strings[35]);
			buttonPanel.add(okButton);
			okButton.addActionListener(this);
			if(type==0||type==2||type==4) {
				Button cancelButton=new Button(messages.strings[36]);
				buttonPanel.add(cancelButton);
				cancelButton.addActionListener(this);
			}
			dialog.add(buttonPanel,BorderLayout.SOUTH);
		}

		//update layout
		dialog.pack();
		dialog.pack();
	}

	/**
	 * shows prompt dialog
	 */
	public boolean showPrompt(Point loc, Dimension size, String label) {
		// The dialog is emptied and rebuilt on every call, so the controls always reflect the
		// current strings and arguments.
		promptDialog.removeAll();
		buildDialog(promptDialog,messages.strings[37],0,label);
		Dimension dialogSize=promptDialog.getSize();
		promptDialog.setLocation(loc.x + (size.width - dialogSize.width)/2, 
			loc.y + (size.height - dialogSize.height)/2);
		confirmed=false;
		promptDialog.show();
		// show() returns once the dialog is disposed by a button or window close, and confirmed is
		// read at that point. A close through the window frame leaves it false.
		return(confirmed);
	}
	
	/**
	 * shows save options dialog
	 */
	public boolean showSaveOptions(Point loc, Dimension size, int total, String label, boolean subsample) {
		saveDialog.removeAll();
		saveDialog.setResizable(false);
		saveDialog.setLayout(new BorderLayout());
		saveDialog.removeWindowListener(this);
		saveDialog.addWindowListener(this);
		Container labelPanel=new Panel(new GridLayout(0,1));
		labelPanel.add(new Label(messages.strings[37],Label.CENTER));
		if(label!=null) {
			labelPanel.add(new Label(label,Label.CENTER));
		}
		saveDialog.add(labelPanel,BorderLayout.NORTH);
		Container textPanel=new Panel(new GridLayout(2,2));
		if (label == null || label.indexOf("PNG") == -1) {	//if label doesn't mention PNG
			textPanel.add(new Label(messages.strings[34]));
			textPanel.add(qualityChoice);
		}
		// The option box and preview button are added only while total is below 11000; otherwise
		// subsampled still takes the value of subsample.
		if (total < 11000) {
			optionBox.setLabel(messages.strings[45]);
			optionBox.removeItemListener(this);
			optionBox.addItemListener(this);
			textPanel.add(optionBox);
			Button previewButton=new Button(messages.strings[44]);
			textPanel.add(previewButton);
			previewButton.addActionListener(this);
		}
		saveDialog.add(textPanel,BorderLayout.CENTER);
		Container buttonPanel=new Panel(new FlowLayout());
		Button okButton=new Button(messages.strings[35]);
		buttonPanel.add(okButton);
		okButton.addActionListener(this);
		Button cancelButton=new Button(messages.strings[36]);
		buttonPanel.add(cancelButton);
		cancelButton.addActionListener(this);
		saveDialog.add(buttonPanel,BorderLayout.SOUTH);
		saveDialog.pack();
		saveDialog.pack();
		// The box state and subsampled are both set from subsample after packing, so they agree
		// even when the box is not added.
		optionBox.setState(subsample);
		subsampled = subsample;
		Dimension dialogSize=saveDialog.getSize();
		saveDialog.setLocation(loc.x + (size.width - dialogSize.width)/2, 
			loc.y + (size.height - dialogSize.height)/2);
		saveDialog.show();
		return(confirmed);
	}

	/**
	 * shows exit dialog
	 */
	public boolean showExit(Point loc, Dimension size) {
		Dimension dialogSize=exitDialog.getSize();
		exitDialog.setLocation(loc.x + (size.width - dialogSize.width)/2, 
			loc.y + (size.height - dialogSize.height)/2);
		confirmed=false;
		exitDialog.show();
		return(confirmed);
	}

	/**
	 * shows text input dialog
	 */
	public boolean showTextInput(Point loc, Dimension size) {
		Dimension dialogSize=textDialog.getSize();
		textDialog.setLocation(loc.x + (size.width - dialogSize.width)/2, 
			loc.y + (size.height - dialogSize.height)/2);
		textDialog.show();
		return(confirmed);
	}

	/**
	 * shows save error dialog
	 */
	public boolean showSaveError(Point loc, Dimension size) {
		Dimension dialogSize=saveErrorDialog.getSize();
		saveErrorDialog.setLocation(loc.x + (size.width - dialogSize.width)/2, 
			loc.y + (size.height - dialogSize.height)/2);
		saveErrorDialog.show();
		return(confirmed);
	}

	/**
	 * shows restoring dialog
	 */
	public boolean showRestoring(Point loc, Dimension size) {
		Dimension dialogSize=restoringDialog.getSize();
		restoringDialog.setLocation(loc.x + (size.width - dialogSize.width)/2, 
			loc.y + (size.height - dialogSize.height)/2);
		restoringDialog.show();
		return(confirmed);
	}

	/**
	 * shows too large dialog
	 */
	public boolean showTooLarge(Point loc, Dimension size) {
		Dimension dialogSize=tooLargeDialog.getSize();
		tooLargeDialog.setLocation(loc.x + (size.width - dialogSize.width)/2, 
			loc.y + (size.height - dialogSize.height)/2);
		tooLargeDialog.show();
		return(confirmed);
	}

	/**
	 * shows saving dialog
	 */
	public boolean showSaving(Point loc, Dimension size) {
		Dimension dialogSize=savingDialog.getSize();
		savingDialog.setLocation(loc.x + (size.width - dialogSize.width)/2, 
			loc.y + (size.height - dialogSize.height)/2);
		savingDialog.show();
		return(confirmed);
	}

	/**
	 * shows preview dialog
	 */
	public boolean showPreview(Point loc, Dimension size, String label, Image image, String name, String qualityLabel) {
		previewDialog.removeAll();
		previewDialog.setResizable(false);
		previewDialog.setLayout(new BorderLayout());
		previewDialog.removeWindowListener(this);
		previewDialog.addWindowListener(this);
		ImageCanvas area=new ImageCanvas(image);
		// getWidth(null) and getHeight(null) give -1 until the image has loaded, so the image must
		// be fully loaded before this call.
		area.setSize(image.getWidth(null),image.getHeight(null));
		previewDialog.add(area,BorderLayout.CENTER);
		Container buttonPanel=new Panel(new GridLayout(2,1));
		// The only button carries the messages.strings[36] label, so closing the preview with it
		// always leaves confirmed false.
		Button okButton=new Button(messages.strings[36]);
		buttonPanel.add(new Label(name+"  "+messages.strings[34]+" "+qualityLabel,Label.CENTER));
		buttonPanel.add(okButton);
		okButton.addActionListener(this);
		previewDialog.add(buttonPanel,BorderLayout.SOUTH);
		previewDialog.pack();
		previewDialog.pack();
		Dimension dialogSize=previewDialog.getSize();
		previewDialog.setLocation(loc.x + (size.width - dialogSize.width)/2, 
			loc.y + (size.height - dialogSize.height)/2);
		previewDialog.show();
		return(confirmed);
	}

	/**
	 * shows brushes dialog
	 */
	public boolean showBrushes(Point loc, Dimension size, String label, int total, Image[] images, int spacing) {
		// -1 means no brush picked; it changes only when the user ticks a box.
		selectedIndex=-1;
		brushDialog.removeAll();
		brushDialog.setResizable(false);
		brushDialog.setLayout(new BorderLayout());
		brushDialog.removeWindowListener(this);
		brushDialog.addWindowListener(this);
		final int cols=5;
		// Rows are total/5 rounded up; total = 12 gives 3 rows and 15 cells, so three empty panels
		// pad the last row. When total is 0 the layout has 0 rows, no boxes or new brush button are
		// added, and selectedIndex stays -1.
		Container imagePanel=new Panel(new GridLayout((int)Math.ceil((float)total/(float)cols),cols));
		ImageCanvas[] areas=new ImageCanvas[total];
		if(total>0) {
			Panel[] squares=new Panel[((int)Math.ceil((float)total/(float)cols))*cols];
			imageGroup=new CheckboxGroup();
			imageBoxes=new Checkbox[total];
			for(int i=0;i<total;i++) {
				squares[i]=new Panel(new FlowLayout());
				areas[i]=new ImageCanvas(images[i]);
				areas[i].setSize(40,40);
				squares[i].add(areas[i]);
				imageBoxes[i]=new Checkbox("No."+String.valueOf(i),false,imageGroup);
				squares[i].add(imageBoxes[i]);
				imageBoxes[i].addItemListener(this);
				imagePanel.add(squares[i]);
			}
			//fill the rest of the last row with empty panels
			if(((int)Math.ceil((float)total/(float)cols))*cols>total) {
				for(int i=0;i<((int)Math.ceil((float)total/(float)cols))*cols-total;i++) {
					squares[total+i]=new Panel(new FlowLayout());
					imagePanel.add(squares[total+i]);
				}
			}
		}
		brushDialog.add(imagePanel,BorderLayout.NORTH);
		Container actionPanel1=new Panel(new FlowLayout());
		// A spacing of -1 asks for the default of 5.
		if(spacing==-1) {
			spacingField.setText(String.valueOf(5));
		} else {
			spacingField.setText(String.valueOf(spacing));
		}
		if(total>0) {
			Button newBrushButton=new Button(messages.strings[51]);
			actionPanel1.add(newBrushButton);
			newBrushButton.addActionListener(this);
		}
		brushDialog.add(actionPanel1,BorderLayout.CENTER);
		Container actionPanel2=new Panel(new FlowLayout());
		actionPanel2.add(new Label(messages.strings[47]));
		actionPanel2.add(spacingField);
		actionPanel2.add(new Label("pixel",Label.LEFT));
		Button okButton=new Button(messages.strings[35]);
		actionPanel2.add(okButton);
		Button cancelButton=new Button(messages.strings[36]);
		actionPanel2.add(cancelButton);
		cancelButton.addActionListener(this);
		okButton.addActionListener(this);
		brushDialog.add(actionPanel2,BorderLayout.SOUTH);
		brushDialog.pack();
		brushDialog.pack();
		Dimension dialogSize=brushDialog.getSize();
		brushDialog.setLocation(loc.x + (size.width - dialogSize.width)/2, 
			loc.y + (size.height - dialogSize.height)/2);
		brushDialog.show();
		return(confirmed);
	}

	/**
	 * shows types dialog
	 */
	public boolean showTypes(Point loc, Dimension size, int index) {
		// selectedType starts at the caller's index, so confirming without touching a box keeps
		// it. An index outside 0 to 7 leaves every box unticked.
		selectedType=index;
		typeDialog.removeAll();
		typeDialog.setResizable(false);
		typeDialog.setLayout(new BorderLayout());
		typeDialog.removeWindowListener(this);
		typeDialog.addWindowListener(this);
		Container buttonPanel=new Panel(new GridLayout(8,1));
		typeGroup=new CheckboxGroup();
		// Only indexes 0 to 7 are filled.
		typeBoxes=new Checkbox[9];
		String str;
		for(int i=0;i<8;i++) {
			if(i==0) {
				str=messages.strings[11];
			} else if(i==1) {
				str=messages.strings[12];
			} else if(i==2) {
				str=messages.strings[13];
			} else if(i==3) {
				str=messages.strings[14];
			} else if(i==4) {
				str=messages.strings[52];
			} else if(i==5) {
				str=messages.strings[53];
			} else if(i==6) {
				str=messages.strings[54];
			} else {
				str=messages.strings[55];
			}
			if(i==index) {
				typeBoxes[i]=new Checkbox(str,true,typeGroup);
			} else {
				typeBoxes[i]=new Checkbox(str,false,typeGroup);
			}
			buttonPanel.add(typeBoxes[i]);
			typeBoxes[i].addItemListener(this);
		}
		typeDialog.add(buttonPanel,BorderLayout.CENTER);
		Container actionPanel=new Panel(new FlowLayout());
		Button okButton=new Button(messages.strings[35]);
		actionPanel.add(okButton);
		Button cancelButton=new Button(messages.strings[36]);
		actionPanel.add(cancelButton);
		cancelButton.addActionListener(this);
		okButton.addActionListener(this);
		typeDialog.add(actionPanel,BorderLayout.SOUTH);
		typeDialog.pack();
		typeDialog.pack();
		Dimension dialogSize=typeDialog.getSize();
		typeDialog.setLocation(loc.x + (size.width - dialogSize.width)/2, 
			loc.y + (size.height - dialogSize.height)/2);
		typeDialog.show();
		return(confirmed);
	}

	/**
	 * shows saved dialog
	 */
	public boolean showSaved(Point loc, Dimension size) {
		Dimension dialogSize=savedDialog.getSize();
		savedDialog.setLocation(loc.x + (size.width - dialogSize.width)/2, 
			loc.y + (size.height - dialogSize.height)/2);
		savedDialog.show();
		return(confirmed);
	}
	
	/**
	 * get size value
	 */
	public int getSizeValue() {
		int size;
		try {
			// Any text that is not a plain integer, including one with surrounding spaces, gives
			// -1.
			size=Integer.parseInt(sizeField.getText());
		} catch (NumberFormatException e) {
			return(-1);
		}
		// Only 1 to 199 points are accepted; 0, negatives and 200 or more give -1.
		if(size>0&&size<200) {
			return(size);
		} else {
			return(-1);
		}
	}
	
	/**
	 * get input text
	 */
	public String getInputText() {
		return(textField.getText());
	}
	
	/**
	 * get font style value
	 */
	public String getFontStyle() {
		return(fontStyleChoice.getSelectedItem());
	}
	
	/**
	 * get font name value
	 */
	public String getFontName() {
		return(fontChoice.getSelectedItem());
	}
	
	/**
	 * get direction value
	 */
	public String getDirection() {
		return(directionChoice.getSelectedItem());
	}
	
	/**
	 * get quality value
	 */
	public String getQuality() {
		return(qualityChoice.getSelectedItem());
	}
	
	/**
	 * interface java.awt.event.ActionListener
	 */
	public void actionPerformed(ActionEvent ae) {
		try {
			// Buttons are told apart only by label text, so two buttons with the same label act
			// the same. All three flags are rewritten on every press, so only the flag of the last
			// button pressed is true.
			if (ae.getActionCommand().equals(messages.strings[35])) {
				confirmed = true;
			} else {
				confirmed = false;
			}
			if (ae.getActionCommand().equals(messages.strings[44])) {
				previewPressed = true;
			} else {
				previewPressed = false;
			}
			if (ae.getActionCommand().equals(messages.strings[51])) {
				newBrushPressed = true;
			} else {
				newBrushPressed = false;
			}
			//button -> panel -> dialog
			((Dialog) ((Component) ae.getSource()).getParent().getParent()).dispose();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * interface java.awt.event.ItemListener
	 */
	public void itemStateChanged(ItemEvent ie) {
		// Only Checkboxes register this listener, so the casts below hold. optionBox also runs
		// through the label checks that follow.
		if(ie.getItemSelectable()==optionBox) {
			if(optionBox.getState()==true) {
				subsampled=true;
			} else {
				subsampled=false;
			}
		} 
		// Brush boxes are labelled "No." plus their index, and substring(3) strips that
		// three-character prefix, so "No.12" gives 12. The prefix and this offset must change
		// together.
		if(((Checkbox)ie.getItemSelectable()).getLabel().startsWith("No")) {
			selectedIndex=Integer.parseInt((((Checkbox)ie.getItemSelectable()).getLabel()).substring(3));
		} else if(((Checkbox)ie.getItemSelectable()).getLabel().equals(messages.strings[11])) {
			selectedType=0;
		} else if(((Checkbox)ie.getItemSelectable()).getLabel().equals(messages.strings[12])) {
			selectedType=1;
		} else if(((Checkbox)ie.getItemSelectable()).getLabel().equals(messages.strings[13])) {
			selectedType=2;
		} else if(((Checkbox)ie.getItemSelectable()).getLabel().equals(messages.strings[14])) {
			selectedType=3;
		} else if(((Checkbox)ie.getItemSelectable()).getLabel().equals(messages.strings[52])) {
			selectedType=4;
		} else if(((Checkbox)ie.getItemSelectable()).getLabel().equals(messages.strings[53])) {
			selectedType=5;
		} else if(((Checkbox)ie.getItemSelectable()).getLabel().equals(messages.strings[54])) {
			selectedType=6;
		} else if(((Checkbox)ie.getItemSelectable()).getLabel().equals(messages.strings[55])) {
			selectedType=7;
		} 
	}

	public void windowActivated(WindowEvent we) {}

	public void windowClosed(WindowEvent we) {}

	/**
	 * interface java.awt.event.WindowListener
	 */
	public void windowClosing(WindowEvent we) {
		Window window=we.getWindow();
		// Disposing here is what ends a blocking show() when the user closes a dialog from its
		// frame.
		window.dispose();
	}

	public void windowDeactivated(WindowEvent we) {}

	public void windowDeiconified(WindowEvent we) {}

	public void windowIconified(WindowEvent we) {}

	public void windowOpened(WindowEvent we) {}

	/**
	 * ImageCanvas inner class
	 */
	class ImageCanvas extends Canvas {

		Image figure;
		int currentInt;

		/*
		 * Constructor of ImageCanvas
		 */
		public ImageCanvas(Image image) {
			figure=image;	//set image class to store reference of an image
		}

		/*
		 * paints the image
		 */
		public void paint(Graphics g) {
			// Drawn at the top-left without scaling, so an image larger than its canvas is
			// clipped, for example to the 40 by 40 brush cells. Passing this as observer repaints
			// the canvas as the image loads.
			g.drawImage(figure,0,0,this);	//draws an image defined in java.awt.Image class
		}
	}
}
