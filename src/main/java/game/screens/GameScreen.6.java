package game.screens;

import game.GameMain;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameScreen extends Canvas implements Runnable {
	private int frameCounter2;
	private long lastHitTime;
	private boolean actionPending;
	private byte pendingSave;
	public byte fontHeight;
	private byte nextScreenState;
	private byte state;
	private boolean loaded;
	public GameMain game = null;
	private boolean midiEnabled;
	private boolean sfxEnabled;
	private byte menuIndex2;
	private byte messageIndex;
	private byte scrollMax;
	private boolean paused;
	private int level;
	private byte livesLeft;
	private int score;
	private byte energy;
	private RecordStore recordStore = null;
	private StringBuffer buffer;
	private String[] labels;
	private byte musicId;
	private Image background;
	private boolean dirty;
	private long startTime;
	private byte subState;
	private int keyCode;

	private Thread thread;

	/**
	 * Prepends the two-byte big-endian length that DataInputStream.readUTF expects, so raw
	 * modified-UTF-8 bytes can be decoded. Returns null for null input or malformed bytes; lengths
	 * over 65535 do not fit the prefix.
	 */
	public static String decodeUtf(byte[] bytes) {
		if (bytes==null){
			return null;
		}
		String sErr=null;
		try{
			int utfLength = bytes.length;
			byte[] newBytes=new byte[utfLength+2];
			newBytes[0]=(byte) (utfLength>>>8);
			newBytes[1]=(byte) utfLength;
			System.arraycopy(bytes,0,newBytes,2,utfLength);
			ByteArrayInputStream bais=new ByteArrayInputStream(newBytes);
			DataInputStream dis=new DataInputStream(bais);
			return dis.readUTF();
		}catch (Exception ex){

		}
		return sErr;
	}


	protected void showNotify(){
		dirty=true;
	}

	protected void hideNotify() {
		// Leaving the canvas during play (state 1) opens the pause menu and remembers play as the
		// state to return to.
		if (state==1){
			paused=true;
			nextScreenState=state;
			setState((byte)105);
		}
	}
	public void start() {
		thread=new Thread(this);
		thread.start();
	}

	public void run() {
		loaded=true;
		// Target frame time is 50 ms. Only the rest of the frame is slept, and slower frames run
		// back to back.
		final int waitingtime=50;
		frameCounter2=0;
		long meanTime=0;
		while(loaded) {
			long  time = System.currentTimeMillis();
			try {
				// States 20 and above are menu and text screens, driven only by keys and painting.
				if (state<20){
					updateFrame();
				}
			} catch (Exception e) {}
			try {
				repaint();
				serviceRepaints();
			} catch (Exception e) {}
			// A queued music request is handled once, then cleared.
			if (musicId!=-1){
				playMusic(true);
				playMusic(false);
				musicId=-1;
			}
			if (pendingSave!=-1){
				stopMusic();
				pendingSave =-1;
			}
			int timeDiff = (int)(System.currentTimeMillis() - time);
			meanTime=meanTime+timeDiff;
			frameCounter2++;
			if(timeDiff < waitingtime && loaded) {
				try {
					Thread.sleep(waitingtime - timeDiff);
				} catch(Exception ex) {
				}
			}
		}
		// Reached only after loaded turns false, for example through the exit menu action.
		thread=null;
		releaseAssets();
		releaseMenu();
		System.gc();
		game.exit();

	}


	public void processKey() {
		if (actionPending){
			actionPending=false;
			switch (state){
			case 105:
				dirty =true;
				switch(keyCode) {
				case Canvas.RIGHT:
					// The menu wraps around at both ends. An entry with action 3 is skipped one
					// step further in the direction of travel.
					if (phase ==menuLabels.length-1){
						phase =0;
					}else {
						phase++;
						if(menuActions[phase] == 3){
							phase++;
						}
					}
					dirty =true;
					break;
				case Canvas.LEFT:
					if (phase ==0){
						phase =(byte)(menuLabels.length-1);
					}else {
						phase--;
						if(menuActions[phase] == 3){
							phase--;
						}
					}
					dirty =true;
					break;
				case -4:
				case -1:
				case Canvas.FIRE:
					dirty =true;
					activateSelection();
					break;
				}
				break;
			case 117:
				switch(keyCode) {
				case Canvas.UP:
					if (menuIndex3 >0){
						menuIndex3--;
					}
					break;
				case Canvas.DOWN:
					if (menuIndex3<scrollMax){
						menuIndex3++;
					}
					break;
				case -4:
					// Dropping the page offsets makes the next text recompute them from the start.
					lineStarts=null;
					System.gc();
					state=nextScreenState;
					break;
				}
				dirty =true;
				break;
			case 109:
				background=null;
				System.gc();
				dirty =true;
				state=105;
				break;
			}
		}
		if (state==107){
			dirty =true;
		}
	}

	public void paint2(Graphics g) {
		Font textFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		g.setFont(textFont);
		// Nothing is drawn unless something marked the screen dirty.
		if  (dirty==true){
			g.setClip(0,0,132,176);
			switch (state){
			case 113:
				if (background==null){
					try{
					background=Image.createImage("/playfon.png");
					lastHitTime=System.currentTimeMillis();
					}catch (Exception ex){
					state=114;
					}
				}
				break;
			case 114:
				if (background==null){
					try{
					background=Image.createImage("/inphiny.png");
					lastHitTime=System.currentTimeMillis();
					}catch (Exception ex){
					state=105;
					}
				}
				// falls through: without a logo the title image is loaded instead
			case 105:
				if (background==null && !paused){
					try{
					background=Image.createImage("/title.png");
					}catch (Exception ex){}
					setMusic((byte)0,(byte)1);
				}
				// falls through
			case 107:
				if (background!=null){
					g.drawImage(background,0,0,20);
				}
				break;
			}


			switch (state){
			case 105:
			case 107:
				if (paused){
					g.setColor(7822652);
					g.fillRect(0, 60, 132, fontHeight+8);
				}
				int arrowY=65;
				g.setColor(16777215);
				// frameCounter2%20 moves the arrows inward for 10 frames and back for 10. At frame
				// 3 the left arrow is at x=8; at frame 13 it is at x=12.
				if (frameCounter2%20<10){
					drawOutlinedText(g,textFont,"<",5+frameCounter2%10,arrowY,Graphics.TOP|Graphics.LEFT);
					drawOutlinedText(g,textFont,">",127-frameCounter2%10,arrowY,Graphics.TOP|Graphics.RIGHT);
				}else {
					drawOutlinedText(g,textFont,"<",5+(10-frameCounter2%10),arrowY,Graphics.TOP|Graphics.LEFT);
					drawOutlinedText(g,textFont,">",117+frameCounter2%10,arrowY,Graphics.TOP|Graphics.RIGHT);
				}
				// Music and sound entries get the on or off suffix label picked by their flag.
				if (menuActions[phase]==2){
					if (midiEnabled==true){
						drawOutlinedText(g,textFont,menuLabels[phase]+labels[10],66,arrowY,Graphics.HCENTER|Graphics.TOP);
					}else {
						drawOutlinedText(g,textFont,menuLabels[phase]+labels[11],66,arrowY,Graphics.HCENTER|Graphics.TOP);
					}
				}else if (menuActions[phase]==3){
					if (sfxEnabled==true){
						drawOutlinedText(g,textFont,menuLabels[phase]+labels[10],66,arrowY,Graphics.HCENTER|Graphics.TOP);
					}else {
						drawOutlinedText(g,textFont,menuLabels[phase]+labels[11],66,arrowY,Graphics.HCENTER|Graphics.TOP);
					}
				}else {
					drawOutlinedText(g,textFont,menuLabels[phase],66,arrowY,Graphics.HCENTER|Graphics.TOP);
				}
				drawOutlinedText(g,textFont,"(c) 2006, Brightleaf",130,174,Graphics.BOTTOM|Graphics.RIGHT);
				break;
			case 113:
			case 114:
				if (state==113){
					g.setColor(0);
				}else {
					g.setColor(255,255,255);
				}
				g.fillRect(0, 0, 132, 176);
				int grey=menuIndex3;
				g.setColor(grey,grey,grey);
				g.fillRect(26, 82, 80, 13);
				g.drawImage(background,132/2,176/2,Graphics.VCENTER | Graphics.HCENTER);
				// Each logo is shown for at least one second from its load time, then the next
				// screen follows.
				if (System.currentTimeMillis() - lastHitTime>1*1000){
					background=null;
					System.gc();
					if (state==113){
						state=114;
					}else {
						state=105;
					}
				}
				break;
			case 117:
				if (lineStarts==null){
					lineStarts=new int[30];
					for (int i=0; i<lineStarts.length;i++){
						lineStarts[i]=-1;
					}
				}
				// menuIndex3 is the page index into lineStarts, and it restarts at the first page
				// if it is out of range.
				if (menuIndex3 >lineStarts.length-1){
					menuIndex3 =0;
				}
				g.setColor(0x112255);
				g.fillRect(0, 0, 132, 176);
				scrollMax= (byte)drawWrappedText(g,labels[messageIndex], 5, 8, 122, 176-fontHeight-8,menuIndex3,Graphics.TOP|Graphics.HCENTER);
				g.setColor(255,255,255);
				if (menuIndex3 !=0){
					drawArrow(g,62,2,false);
				}
				if (menuIndex3 <scrollMax){
					drawArrow(g,62,167,true);
				}
				drawOutlinedText(g,textFont,labels[6],129,176-3,Graphics.BOTTOM|Graphics.RIGHT);
				dirty=false;
			}

		}
	}

	private void activateSelection() {
		System.gc();
		dirty=true;
		menuIndex3 = 0;
		switch (menuActions[phase]){
		case 0:
			levelIndex=0;
			livesLeft=3;
			level =0;
			score=0;
			energy=0;
			state=107;
			nextScreenState=23;
			menuIndex3=0;
			break;
		case 1:
			openStore();
			levelIndex=readValue((byte)1);
			closeStore();
			livesLeft=3;
			score=0;
			energy=0;
			level =0;
			state=107;
			nextScreenState=23;
			menuIndex3=0;
			break;
		case 2:
			midiEnabled=!midiEnabled;
			if (midiEnabled==true){
				if (paused){
					setMusic((byte)4, (byte)-1);
				}else {
					setMusic((byte)0, (byte)1);
				}
			}else {
				try{
				player.stop();
				}catch (Exception ex){

				}
			}
			break;
		case 3:
			sfxEnabled=!sfxEnabled;
			break;
		case 4:
			state=117;
			nextScreenState=105;
			messageIndex=14;
			break;
		case 5:
			state=117;
			nextScreenState=105;
			messageIndex=9;
			break;
		case 6:
			openStore();
			// The sound flags are saved to records 2 and 3 before the loop is stopped.
			writeFlag((byte)2,midiEnabled);
			writeFlag((byte)3,sfxEnabled);
			closeStore();
			state=108;
			loaded=false;
			break;
		case 7:
			// shift the running timers by the time spent in the pause menu
			int len = actorWorldX.length;
			for (int i=0; i < len; i++){
				if (actorTimes[i]!=0){
					actorTimes[i]=actorTimes[i]+(System.currentTimeMillis() - lastHitTime);
				}
			}
			releaseMenu();
			needsRedraw =true;
			state =1;
			break;
		case 8:
			releaseMenu();
			livesLeft=0;
			menuIndex3=0;
			state = 107;
			break;
		}

	}

	private void setState(byte nextState) {
		state=nextState;
		cursorImage = null;
		background =null;
		System.gc();
		// The pause menu always holds the five actions 7, 2, 3, 4 and 8.
		if(paused){
			menuLabels=new String[5];
			menuActions=new byte[5];
			menuLabels[0]=labels[12];
			menuActions[0]=7;
			menuLabels[1]=labels[2];
			menuActions[1]=2;
			menuLabels[2]=labels[3];
			menuActions[2]=3;
			menuLabels[3]=labels[4];
			menuActions[3]=4;
			menuLabels[4]=labels[13];
			menuActions[4]=8;
		}else {
			// menuIndex3 briefly holds the entry count. Record 1 equal to 99 means no saved level,
			// so the continue entry (action 1) is left out. In both cases the remaining actions
			// run 2..6, so exit (6) is last.
			menuIndex3=7;
			openStore();
			if (readValue((byte)1)==99){
				menuIndex3 =6;
			}
			closeStore();
			menuLabels=new String[menuIndex3];
			menuActions=new byte[menuIndex3];
			menuLabels[0]=labels[0];
			menuActions[0]=0;
			byte actionNummer=2;
			int first;
			if (menuIndex3==7){
				menuLabels[0]=labels[1];
				menuActions[0]=1;
				menuLabels[1]=labels[0];
				menuActions[1]=0;
				first=2;
			}else {
				first=1;
			}
			for(int i=first;i<menuIndex3;i++){
				menuLabels[i]=labels[actionNummer];
				menuActions[i]=actionNummer;
				actionNummer++;
			}
		}
		lastHitTime=System.currentTimeMillis();
		phase =0;
		// menuIndex3 is set to 255 after it has served as the count.
		menuIndex3=255;
		dirty=true;
	}


	private void drawArrow(Graphics g, int x, int y, boolean pos) {
		g.setColor(255,255,255);
		// true draws a downward-pointing triangle whose rows shrink from 9 pixels to 1; false
		// draws it pointing up.
		if (pos==true){
			for(int i=0;i<5;i++){
				g.drawLine(x+i, y+i,x+i+(9-i*2), y+i);
			}
		}else {
			y=y+5;
			for(int i=0;i<5;i++){
				g.drawLine(x+i, y-i, x+i+(9-i*2), y-i);
			}
		}
	}

	private byte phase;

	private byte[] menuActions;


	private void releaseMenu() {
		buffer =null;
		menuLabels=null;
		menuActions=null;
		System.gc();
	}

	public void startGame(byte infoVon, byte infoKommenTo, byte level) {
		menuIndex2 =level;
		nextScreenState=infoKommenTo;
		// Shows text messageIndex, then returns to state infoKommenTo.
		state=28;
		menuIndex3=0;
		messageIndex = infoVon;
		actionPending=false;
		if (lineStarts==null){
			lineStarts=new int[30];
			for (int i=0; i < lineStarts.length;i++){
				lineStarts[i]=-1;
			}
		}
		setSpriteFrame((byte)0, (byte)0, (byte)0);
	}

	private int[] lineStarts;
	private String[] menuLabels;
	private int menuIndex3;

	/**
	 * Draws one page of text with line wrapping. Markup: #C1/#C2 colour, #I icon,
	 * #O image, #n and #p line breaks, #h short line break. The start of the next
	 * page is stored in lineStarts[wordNr+1], negated when the text is grey.
	 */
	public int drawWrappedText(Graphics g, String msg, int xPos, int yPos,
			int maxWidth, int maxHeight, int wordNr ,int position) {
		int segmentStart=0;
		int nextYPos=5;
		Font textFont;
		textFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

		int lineHeight=fontHeight+5;
		int iTmp=0;
		boolean nextline_cr=false;
		boolean skipChar=false;
		boolean nextline_fit=true;
		int lastYPos=0;
		int x=xPos;
		int textColor=0xAAAAAA;
		if ((position&Graphics.HCENTER)==Graphics.HCENTER){
			x=66;
		}
		if ((position&Graphics.RIGHT)==Graphics.RIGHT){
			x=x+maxWidth;
		}
		g.setFont(textFont);
		try{
			// A lineStarts entry of -1 means the page start is not known yet, so drawing starts at
			// offset 0 in grey. Any other negative value is a grey page starting at -value, and a
			// positive value is a white page.
			int p = lineStarts[wordNr];
			if (p == -1){
				p = 0;
				textColor=0xAAAAAA;
			}else if (p < 0){
				p = -p;
				textColor=0xAAAAAA;
			}else {
				textColor=16777215;
			}
			g.setColor(textColor);
			int segmentTo = p;
			segmentStart = p;
			int message_length = msg.length();
			for(; p < message_length; p++) {
				char ch=msg.charAt(p);
				if (ch=='#'){
					p++;
					switch(msg.charAt(p)){

					case 'C':
						p++;
						if (msg.charAt(p)=='2'){
							textColor=0xAAAAAA;
						}else {
							textColor=16777215;
						}
						g.setColor(textColor);
						p++;
						segmentStart=segmentStart+3;
						break;

					case 'I':
						segmentTo=p-1;
						p++;
						iTmp=(msg.charAt(p)-'0');
						segmentStart=segmentStart+3;
						// The icon sheet holds 14-pixel cells. Clipping to one cell and shifting
						// the sheet left by iTmp*14 shows cell iTmp; for example, #I2 draws the
						// sheet 28 pixels left.
						g.setClip(xPos+maxWidth/2-7, yPos+lastYPos+fontHeight+5, 14, 14);
						g.drawImage(iconImage,xPos+maxWidth/2-7-iTmp*14, yPos+lastYPos+fontHeight+5, Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, 132, 176);
						break;

					case 'O':
						segmentTo=p-1;
						p++;
						iTmp=(msg.charAt(p)-'0');
						segmentStart=segmentStart+3;
						g.drawImage(digitImages[iTmp], xPos+maxWidth/2, yPos+lastYPos+fontHeight+5, Graphics.TOP | Graphics.HCENTER);
						break;

					case 'h':
						segmentTo = p-1;
						skipChar=true;
						nextline_cr=true;
						nextline_fit=false;
						break;

					case 'n':
						segmentTo = p-1;
						skipChar=true;
						nextline_cr=true;
						nextline_fit=true;
						break;

					case 'p':
						segmentTo = p-1;
						skipChar=true;
						nextline_cr=true;
						nextline_fit=true;
						// Pushing the next line to maxHeight forces a page break after this line.
						nextYPos=maxHeight;
						segmentStart=segmentStart+2;
						break;
					}
				}
				else{
					if (ch == ' '){
						segmentTo = p;
					}
					// Wraps 10 pixels before maxWidth, at the last space seen.
					if (textFont.substringWidth(msg, segmentStart, p-segmentStart) > maxWidth-10){
						nextline_fit=false;
						nextline_cr=true;
					}else if (p == message_length-1 && nextYPos+lineHeight-5 >= maxHeight){
						nextline_fit=false;
						nextline_cr=true;
						segmentTo--;
					}
				}
				if(nextline_cr){
					lastYPos=nextYPos;
					if (nextline_fit){
						nextYPos=nextYPos+lineHeight;
					}else {
						// #h lines advance 4 pixels less than normal lines.
						nextYPos=nextYPos+lineHeight-4;
					}
					// The page is full, so the start of the next page is stored with the text
					// colour encoded in its sign, and the next page index is returned. A return of
					// 0 means the whole text fit on this page.
					if (lastYPos+lineHeight-5 >= maxHeight) {
						if (textColor==0xAAAAAA){
							segmentStart=-segmentStart;
						}
						lineStarts[wordNr+1]=segmentStart;
						return wordNr+1;
					}
					drawOutlinedTextInColor(g,textFont,msg.substring(segmentStart, segmentTo),textColor,x, yPos+lastYPos, position);
					segmentStart = segmentTo + 1;
					if (skipChar){
						segmentStart++;
					}
					segmentTo = p + 1;
					skipChar=false;
					nextline_cr=false;
				}
			}
		}
		catch (Exception ex) {}
		if (segmentStart != msg.length()){
			drawOutlinedTextInColor(g, textFont,msg.substring(segmentStart , msg.length()), textColor,x, yPos+nextYPos, position);
		}
		return 0;
	}

	/**
	 * 128 steps make a full turn, and results are scaled by 1000 using a quarter-wave table; for
	 * example, sine(16) is 707. val must be 0..127, and values outside that range index past the
	 * table.
	 */
	public static final int sine(int val) {
		if (val < 32) {
			return sineTable[val];
		} else if (val < 64) {
			return sineTable[63 - val];
		} else if (val < 96) {
			return -sineTable[val - 63];
		}

		return -sineTable[127 - val];
	}

	public int cos(int angle) {
		// Adding 32 steps (a quarter turn) turns sine into cosine; the modulo keeps the index
		// within 0..127.
		return sine((angle + 32) % 128);
	}

	public Image[] splitImages(byte[] data, int offset, int len, byte cellWidth, byte cellHeight) {
		Image stripImage = null;

		try {
			stripImage = Image.createImage(data, offset, len);
		} catch (Exception ex) {
			return null;
		}

		// Integer division drops partial cells at the right and bottom edges. A 50x20 strip with
		// 16x16 cells gives 3x1 = 3 cells, stored row by row.
		int aCol = stripImage.getWidth() / cellWidth;
		int aRow = stripImage.getHeight() / cellHeight;

		int cellCount = 0;

		Image[] cells = new Image[aCol * aRow];
		for (int i = 0; i < aRow; i++) {
			for (int j = 0; j < aCol; j++) {
				cells[cellCount] = Image.createImage(cellWidth, cellHeight);
				cells[cellCount].getGraphics().drawImage(stripImage, -1 * (j * cellWidth), -1 * (i * cellHeight), Graphics.TOP | Graphics.LEFT);
				cellCount ++;
			}
		}

		stripImage = null;
		System.gc();
		// These are set as a side effect and are not updated when decoding fails and null is
		// returned.
		tileCount =cellCount;
		midFrame=tileCount /2;
		return cells;
	}

	public void openStore() {
		try {
			recordStore = RecordStore.openRecordStore("Magic", true );
			// On first run the store is filled with defaults. Record IDs start at 1: record 1 is
			// the saved level (99 means no level is saved), records 2 and 3 are the music and
			// sound flags, and 4 to 15 are score/name pairs.
			if(recordStore.getNumRecords()==0) {
				appendRecord("99");
				appendRecord("1");
				appendRecord("1");
				appendRecord("2000");
				appendRecord("Alex");
				appendRecord("1800");
				appendRecord("Robin");
				appendRecord("1600");
				appendRecord("Sam");
				appendRecord("1400");
				appendRecord("Toni");
				appendRecord("1200");
				appendRecord("Kim");
				appendRecord("100");
				appendRecord("Jo");
			}
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
	}

	private void appendRecord(String rec) {
		byte[] bytes = rec.getBytes();
		try {
			recordStore.addRecord(bytes, 0, bytes.length);
		} catch (Exception ex) {
			System.err.println( ex.toString() );
		}
		bytes=null;
		System.gc();
	}

	public void updateRecord(int rec, String newRec) {
		byte[] bytes = newRec.getBytes();
		try {
			recordStore.setRecord(rec,bytes ,0 ,bytes.length);
		} catch (Exception ex) {
			System.err.println( ex.toString() );
		}

		bytes = null;
		System.gc();
	}
	public String readRecord(int rec) {
		String resultString="";
		// Records longer than 30 bytes are not read; the error is logged and an empty string is
		// returned.
		byte[] bytes = new byte[30];
		int realSize=0;
		try {
			realSize=recordStore.getRecord(rec,bytes ,0);
		} catch (Exception ex) {
			System.err.println( "read record " + rec + " " + ex.toString() );
		}
		resultString=new String(bytes,0,realSize);
		return resultString;
	}
	/**
	 * Must follow openStore; each openStore here is paired with one closeStore.
	 */
	public void closeStore(){
		try {
			recordStore.closeRecordStore();
		} catch (Exception ex) {
			System.err.println( ex.toString() );
		}
		recordStore=null;
		System.gc();
	}
	public byte readValue(byte record){
		// Throws NumberFormatException if the record is not a number; byteValue keeps only the low
		// 8 bits.
		return (Integer.valueOf(readRecord(record))).byteValue();
	}
	public void writeValue(byte record, byte value){
		updateRecord(record,String.valueOf(value));
	}
	public boolean readFlag(byte record){
		if ((Integer.valueOf(readRecord(record))).intValue()==1){
			return true;
		}else {
			return false;
		}
	}
	public void writeFlag(byte record, boolean flag){
		if (flag==true){
			updateRecord(record,"1");
		}else {
			updateRecord(record,"0");
		}

	}
	private byte animSet;
	private byte animIndex;
	private byte animStep;
	private byte animFrame;
	private void setSpriteFrame(byte spriteType, byte anims, byte frame) {
		this.animSet = anims;
		this.animIndex = frame;
		this.animStep = 0;
		this.animFrame = spriteFrames[anims][0];
		playerSprite.setFrame(animFrame);
		this.actorKind = spriteType;
	}
	private int[] actorStates ;
	private long[]actorTimes;
	private int[] blockX;
	private int[] blockY;
	private int[] effectValues;

	private int[] actorWorldX ;
	private byte[] actorTypes;

	private byte actorKind;
	private Sprite playerSprite;

	private int tileCount;
	private int midFrame;

	private Image[] digitImages;

	private byte[] floorLayer ;
	private Image iconImage;

	private Player player;

	private boolean needsRedraw;

	private static final int[] sineTable = {
		0, 49, 98, 147, 195, 243, 290, 337, 383, 427, 471, 514, 555, 596,
		634, 671, 707, 741, 773, 803, 831, 858, 882, 904, 924, 941, 957,
		970, 981, 989, 995, 999, 1000
	};

	private byte levelIndex;

	private boolean[] flags;

	private Image cursorImage;
}
