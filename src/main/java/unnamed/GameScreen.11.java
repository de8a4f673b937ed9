/*
 * Dispatches every menu selection in this screen by comparing the source menu reference against
 * each Menu field and running that menu's handler with the chosen row as actionCode. It covers the
 * battle command list, four shops that spend gold, the field menu pages (bag, skills, equipment,
 * crafting, scene items, tasks, system), equip and unequip, gem socketing, discarding, saving,
 * loading and settings. Handlers share the state byte, the gold counter and the party arrays. Most
 * dialogs follow one pattern: a parent handler stores a pending index and builds a yes/no menu,
 * and that menu's handler reads the index back, nulls the dialog and reactivates the parent.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase implements Runnable {
    private String	mapName;
    /**
     * Mode value that every handler writes when it opens or closes a menu; nearly every branch
     * below ends by assigning it.
     */
    private byte    state;
    
    /**
     * Holds the mode that was active before a shop list (modes 103, 107, 108, 109) was opened.
     */
    private byte   previousState;
    
    static PackedResources    fontSet;
    static Image    mapImage;
    private 	byte[][]	tileData;
    private static int		scrollX;
    private static int		scrollY;
    private 	TileScroller    mapView;
    static Image    iconImage;
    private String  nextScene;
    
    private Menu    activeMenu;
    private Menu    activeSubMenu;
    
    private static Vector activeSprites= new Vector(3);
    private int		gold;
    /**
     * The six-entry party arrays are indexed by hero index, the same value found in
     * Actor.heroIndex, currentLevel and frameCounter. The menu skill cast clamps hp and mp to
     * these maxima only from above.
     */
    private static int[] hp = new int[6];
    static int[] maxHp = new int[6];
    static int[] mp = new int[6];
    static int[] maxMp = new int[6];
    static int[] atkValues = new int[6];
    static int[] attack = new int[6];
    static int[] defense = new int[6];
    private boolean canEscape;
        
    static int[] activeQueue;
    static int[] itemIds3;
    static int[] aliveHeroes;
    /**
     * -1 means no ally is selected yet; the battle command for row 0 only picks a unit while it is
     * -1.
     */
    static int selectedSlot = -1;
    static Unit[] enemies;
    static Unit[] allies;
    /**
     * Set to true for the acting hero when the defend command is chosen.
     */
    static boolean[] allyReady= new boolean[3];
    static boolean[] deadFlags= new boolean[6];
    static boolean battleOver;
    static boolean active3;
    static boolean demoMode;
    static int turnCount;
    static int[] pendingEvents= new int[3];
    static int[] eventArgs= new int[3];
    static int[] healMp = new int[3];
    static int[] partySpeed = new int[3];
    static boolean allTargets = false;
    static String[] skillNames = new String[3];
    static String[] bottomLabels = new String[3];
    static boolean[] dead = new boolean[3];
    private boolean actionDone;
    /**
     * Hit points taken from the caster each time a skill is cast from the field menu.
     */
    private static int comboTimeout;
    /**
     * Mana needed to cast a skill from the field menu; it is also the amount deducted.
     */
    private static int comboLimit;
    static int selectedSkillId;
    private Image iconBomb;
    
    
    static String statusText = null;
    
    /**
     * Skill ids per hero and skill slot. A negative value marks an empty slot, so the
     * inventoryButton handler ignores those rows.
     */
    byte[][]  itemIds;
    private Menu listMenu;
    private Menu infoMenu;
    /**
     * Use counter per hero and skill slot. Integer division by 30 gives the skill level, so 0 to
     * 29 uses is level 0 and 30 to 59 is level 1.
     */
    static int[][] levelScores= new int[6][5];
    /**
     * Equipment bag rows. Column 0 is the equipment id (below 0 means an empty row), column 1 is
     * the position type, and column 2 is a fit code whose digits 1, 2 and 3 name the heroes 0, 1
     * and 2 who may wear it.
     */
    private int[][] equipSlots;
    
    /**
     * Gem sockets per bag row and socket index, holding an item id or -1 for an empty socket.
     */
    private int[][] entityData;
    private int[][] doorGrid;
    private int[][] itemGrid;
    /**
     * Worn equipment per hero, position and 14 stored values. Column 0 below 0 means the position
     * is empty.
     */
    private int[][][] cellsA;
    /**
     * Used as the hero index in the equipment and skill-target handlers.
     */
    private int currentLevel;
    private Image backgroundImage2;
    private Image avatarFrame;
    private Image gameOverImage;
    private String[] itemDescription;
    private int labelIndex;
    /**
     * Rows of [item id, count] behind the list shown in itemMenu2 or homeButton. It is null when
     * the list is the single placeholder row.
     */
    private int[][] currentList;
    private Menu homeButton;
    /**
     * Chooses which item-type rules the itemMenu2 handler applies to the selected row.
     */
    private int actionMode;
    private Menu itemMenu2;
    private Menu equipMenu;
    private Menu creditsButton;
    private Menu buyMenu;
    private Menu musicButton;
    private Menu dropMenu;
    private Menu backButton;
    /**
     * Row selected in itemMenu2. It indexes both currentList and entityData.
     */
    private int buttonCount;
    private Menu confirmMenu;
    private String selectedLabel;
    private Menu hoverButton;
    /**
     * Socket index chosen in the hoverButton list.
     */
    private int hoverIndex;
    private Menu detailMenu;
    /**
     * Gem rows of [item id, count] listed in detailMenu.
     */
    private int[][] buttonRects;
    private Menu gemConfirm;
    private int gemId;
    private Menu removeMenuC;
    private Menu inventoryButton;
    /**
     * Skill slot chosen in inventoryButton.
     */
    private int inventoryIndex;
    private Menu questButton;
    private Menu gemButton;
    /**
     * Hero index of the caster when skills are used from the field menu.
     */
    private int frameCounter;
    private Menu equipMenu2;
    private Menu equipChoice;
    private int equipType;
    /**
     * Maps each row of equipChoice to an equipSlots row. Row 0 is the unequip entry and maps to
     * -1.
     */
    private int[] equipChoiceIndices;
    private Menu confirmButton;
    /**
     * 0 means equip into an empty position, 1 means replace and 2 means unequip. The confirmButton
     * handler branches on it.
     */
    private int confirmIndex;
    private Menu cancelButton;
    /**
     * Recipe indices behind the cancelButton rows; cancelCount holds the chosen row.
     */
    private int[] cancelValues;
    private int cancelCount;
    private Menu craftPanel;
    private int ownedCount;
    private int currentCategory;
    /**
     * Number of items for the buy or sell that is being confirmed. It is reset to 0 after each
     * confirmation.
     */
    private int quantity;
    private Menu buyEquipMenu;
    private Menu buyListMenu;
    private Menu confirmMenuA;
    private Menu sellListMenu;
    private Menu buyEquipConfirm;
    private Menu buyConfirm;
    private Menu exitToggle;
    /**
     * Ids behind the buy and sell list rows. In the equipment sale list it holds equipSlots row
     * indices instead.
     */
    private int[] itemIds2;
    private int sellEquipIndex;
    private Menu continueButton;
    private ResultBoard animator;
    private int animIndex;
    private Menu configMenu;
    private Menu exitConfirm;
    private Menu loadSlotMenu;
    private Menu cancelSprite;
    private boolean deleteConfirmed;
    private Menu equipSlotMenu;
    private int volume;
    private String[] helpLines;
    private int helpScroll;
    private Menu hudButton;
    int menuIndex;
    private byte pageKind;
    private Menu bossSprite;
    private Menu configPanel;
    private Menu battleFollowUp;
	private Image backgroundImage3;
	private Menu scrollUpButton;
	private Menu scrollDownButton;
	private Menu armorMenu;
	private Menu armorInfoMenu;
	private Menu keyBuyConfirm;
	private Menu ringInfoMenu;
	private Menu gemBuyConfirm;
    int currentScene;
	private boolean helpShown;
	/**
	 * 2 marks a save that was opened from configMenu, so exitConfirm returns to that menu instead
	 * of the map.
	 */
	private int lastY;
	private boolean battleLost;
	private static byte battlePhase2=-1;
	/**
	 * Shop row waiting for its yes/no answer; -1 while no purchase is pending.
	 */
	private int pendingIndex;
	private boolean dialogPending;
	private int activeCharacter;
	private static int activeHero=-1;

	/**
	 * Entry point for menu callbacks: source is matched by reference against the menu fields, and
	 * actionCode is the selected row index in that menu.
	 */
	public final void onChoice(Object source, int actionCode) {
        if ((Menu)source == listMenu) {
            	
                switch (actionCode) {
                	case 0:
                        actionDone = false;
                        busy = true;
                       	
                        // A unit is picked only when none is selected; otherwise the command just
                        // returns.
                        if (selectedSlot == -1) {
                        	// 从第一个未倒下的角色开始选择
                        	boolean isAlive = true;
                        	int slot = 0;
                        	// Walks from slot 0 and wraps to 0 past the last ally until it finds
                        	// one that is not defeated. This requires at least one ally who is not
                        	// defeated, because the loop has no other exit.
                        	while(isAlive){
                        		if(allies[slot].defeated==false){
                        			allies[slot].selected=true;
                        			selectedSlot = slot;
                        			// The status line shows the selected unit's name followed by
                        			// its level.
                        			statusText=allies[selectedSlot].name+" "+allies[selectedSlot].level+"级";
                            		isAlive = false;
                        		}else{
                        			slot++;
                        			if(slot>allies.length-1)slot=0;
                        		}
                        	}
                        	

                            // listMenu is marked inactive and then activated again, so the list
                            // reopens in a fresh active state.
                            listMenu.active = false;
                            listMenu.activate();
                           
                            busy=false;
                        }
                        return;
                	//选项1：技能
                    case 1:
                    	
                        actionDone = false;
                        // The hero at the head of the action queue is the one whose skills are
                        // described.
                        int iamge = activeQueue[0];
                        String[] skillInfo;
                      
                        // A null result means the hero has no skills, and control falls through to
                        // the "no skills" message.
                        if ((skillInfo = describeSkills(iamge)) != null) {
                        	labelIndex=0;
                            infoMenu = new Menu(null, skillInfo, 2, 230, 3, 1, 228);
                            infoMenu.style = 26;
                            listMenu.active = false;
                            infoMenu.activate();
                            // Skill type (stat 1) picks the label: 1 heals all, 2 hits one target,
                            // anything else hits a group. Power is stat 5 plus (uses/30) times
                            // stat 6, and mana cost is stat 3 plus (uses/30) times stat 4. For
                            // example, 65 uses, base 10 and step 4 give 10+2*4=18.
                            if(skillStat(itemIds[activeCharacter][infoMenu.cursor],1)==1){
                            	statusText="全体补血 "+(skillStat(itemIds[activeCharacter][infoMenu.cursor],5)+levelScores[activeCharacter][infoMenu.cursor]/30*skillStat(itemIds[activeCharacter][infoMenu.cursor],6))+
                            	"  消耗魔法 "+(skillStat(itemIds[activeCharacter][infoMenu.cursor],3)+levelScores[activeCharacter][infoMenu.cursor]/30*skillStat(itemIds[activeCharacter][infoMenu.cursor],4));
                            }else if(skillStat(itemIds[activeCharacter][infoMenu.cursor],1)==2){
                            	statusText="单体攻击 "+(skillStat(itemIds[activeCharacter][infoMenu.cursor],5)+levelScores[activeCharacter][infoMenu.cursor]/30*skillStat(itemIds[activeCharacter][infoMenu.cursor],6))+
                            			"  消耗魔法 "+(skillStat(itemIds[activeCharacter][infoMenu.cursor],3)+levelScores[activeCharacter][infoMenu.cursor]/30*skillStat(itemIds[activeCharacter][infoMenu.cursor],4));
                            }else{
                            	statusText="群体攻击 "+(skillStat(itemIds[activeCharacter][infoMenu.cursor],5)+levelScores[activeCharacter][infoMenu.cursor]/30*skillStat(itemIds[activeCharacter][infoMenu.cursor],6))+
                            	"  消耗魔法 "+(skillStat(itemIds[activeCharacter][infoMenu.cursor],3)+levelScores[activeCharacter][infoMenu.cursor]/30*skillStat(itemIds[activeCharacter][infoMenu.cursor],4));
                            }
                            state = 31;
                            break;
                        }

                        showMessage("提示:\n没有技能", 1000);
                        return;
                       
                    // 选项防御        
                    case 2:
                        // Defend marks the acting hero ready and records it in activeHero, starts
                        // phase 70, then removes the hero from the queue and closes the menus.
                        allyReady[activeQueue[0]] = true;
                        GameScreen.activeHero=activeQueue[0];
                        beginPhase(70);
                        dequeueActor();
                        clearMenus();
                        return;
                        
                    // 选项3，道具 
                    case 3:
                        boolean hasItem;
                        // Without a usable item the command stops at a message and the turn is not
                        // consumed.
                        if (!(hasItem = hasUsableItem())) {
                            showMessage("提示:\n没有道具", 1000);
                            return;
                        }

                        actionDone = false;
                        // Frees memory before the item menu allocates its labels.
                        System.gc();
                        showItemMenu();
                        return;
                        
                    // 选项4，逃跑    
                    case 4:
                        // Escape needs canEscape and a zero remainder from nextInt()%2. Because
                        // nextInt can be negative, the remainder is -1, 0 or 1, and 0 comes up
                        // about half the time.
                        if (random.nextInt() % 2 == 0 && canEscape) {
                        	// On success, battlePhase2 is set to 0, /gn.png is loaded, battleLost
                        	// is set and the mode becomes 121.
                        	battlePhase2=0;
                        	backgroundImage3=loadImage("/gn.png");
                        	battleLost=true;
                        	state=121;
                        	return;
                        }
                        if (!canEscape)
                        	showMessage("提示:\n不能逃跑", 1000);
                        else
                        	showMessage("提示:\n逃跑失败", 1000);
                            
                        // A failed or forbidden escape still uses the hero's turn: input is locked
                        // for 3 ticks and the actor leaves the queue.
                        keyLock=3;
                        dequeueActor();
                        clearMenus();
                        break;
                        
                    case 5:
                		// Opens the battle shop list and remembers the battle mode in
                		// previousState so it can be restored later.
                		battleFollowUp=new Menu(null,GameData.battleShopNames,0,48,4,1,140);
                		battleFollowUp.framed=false;
                	    battleFollowUp.layout();
                	    battleFollowUp.activate();
                	    previousState=state;
                	    labelIndex=0;
                	    state=103;
                	    busy=false;
                		break;
                }
            
		}else if((Menu)source == scrollUpButton){
			// Item stat 3 is the price. With too little gold the list stays open in mode 107 and
			// shows a notice, and no confirmation is made.
			int index=GameBase.itemStat(GameData.shopItems[actionCode],3);
			if(gold<index){
				state=107;
				showNotice("钱不够，不能购买！",3000);
				scrollUpButton.activate();
				return;
			}
			// The row is remembered here because the yes/no menu only reports yes or no.
			pendingIndex=actionCode;
			scrollDownButton=new Menu("是否购买物品",GameData.yesNo,44,88,2,1,180);
			scrollDownButton.center();
			scrollDownButton.layout();
			scrollDownButton.activate();
		}else if((Menu)source == scrollDownButton){
			switch(actionCode){
			case 0:
				scrollDownButton=null;
				// The price is read again from the pending row, one item is added and the gold is
				// deducted. pendingIndex is then cleared back to -1.
				int index=GameBase.itemStat(GameData.shopItems[pendingIndex],3);
				addItem(GameData.shopItems[pendingIndex],1,true);
				gold-=index;
				pendingIndex=-1;
				scrollUpButton.activate();
				break;
			case 1:
				scrollDownButton=null;
				pendingIndex=-1;
				scrollUpButton.activate();
				break;
			}
		}else if((Menu)source == armorInfoMenu){
			// Key shop: the same price check and confirmation flow as the item shop, using
			// keyItems and mode 108.
			int index=GameBase.itemStat(GameData.keyItems[actionCode],3);
			if(gold<index){
				state=108;
				showNotice("钱不够，不能购买！",3000);
				armorInfoMenu.activate();
				return;
			}
			pendingIndex=actionCode;
			keyBuyConfirm=new Menu("是否购买钥匙",GameData.yesNo,44,38,2,1,180);
			keyBuyConfirm.center();
			keyBuyConfirm.layout();
			keyBuyConfirm.activate();
		}else if((Menu)source == ringInfoMenu){
			// Gem shop: the same flow again, using gemItems and mode 109.
			int index=GameBase.itemStat(GameData.gemItems[actionCode],3);
			if(gold<index){
				state=109;
				showNotice("钱不够，不能购买！",3000);
				ringInfoMenu.activate();
				return;
			}
			pendingIndex=actionCode;
			gemBuyConfirm=new Menu("是否购买宝石",GameData.yesNo,44,38,2,1,180);
			gemBuyConfirm.center();
			gemBuyConfirm.layout();
			gemBuyConfirm.activate();
		}else if((Menu)source == keyBuyConfirm){//是否购买钥匙选箱
			switch(actionCode){
			case 0:
				keyBuyConfirm=null;
				// A confirmed key purchase adds one key and deducts its stat 3 price from gold.
				int index=GameBase.itemStat(GameData.keyItems[pendingIndex],3);
				addItem(GameData.keyItems[pendingIndex],1,true);
				gold-=index;
				pendingIndex=-1;
				armorInfoMenu.activate();
				break;
			case 1:
				keyBuyConfirm=null;
				pendingIndex=-1;
				armorInfoMenu.activate();
				break;
			}
		}else if((Menu)source == gemBuyConfirm){
			switch(actionCode){
			case 0:
				gemBuyConfirm=null;
				// A confirmed gem purchase adds one gem and deducts its stat 3 price from gold.
				int index=GameBase.itemStat(GameData.gemItems[pendingIndex],3);
				addItem(GameData.gemItems[pendingIndex],1,true);
				gold-=index;
				pendingIndex=-1;
				ringInfoMenu.activate();
				break;
			case 1:
				gemBuyConfirm=null;
				pendingIndex=-1;
				ringInfoMenu.activate();
			}
		}else if((Menu)source == battleFollowUp){
			// Battle shop: too little gold keeps mode 103 and the list stays open.
			int index=GameBase.itemStat(GameData.battleShopItems[actionCode],3);
			if(gold<index){
				state=103;
				showNotice("钱不够，不能购买！",3000);
				battleFollowUp.activate();
				return;
			}
			pendingIndex=actionCode;
			// The confirmation here is unframed and is not centred, unlike the other shop dialogs.
			armorMenu=new Menu("是否购买物品",GameData.yesNo,44,37,2,1,144);
			armorMenu.framed=false;
			armorMenu.activate();
		}else if((Menu)source == armorMenu){
			switch(actionCode){
			case 0:
				armorMenu=null;
				// Gold is deducted before the item is added, and pendingIndex is cleared only
				// after the list is reactivated.
				int index=GameBase.itemStat(GameData.battleShopItems[pendingIndex],3);
				gold-=index;
				state=103;
				addItem(GameData.battleShopItems[pendingIndex],1,true);
				battleFollowUp.activate();
				pendingIndex=-1;
				break;
			case 1:
				armorMenu=null;
				pendingIndex=-1;
				state=103;
				battleFollowUp.activate();
				break;
			}
		}else if((Menu)source == bossSprite){
			// Shop hub: it records scene 2 and the chosen row, frees loaded images, then loads
			// /gameMeun.png. A load failure is swallowed and leaves backgroundImage2 null.
			currentScene=2;
			menuIndex=actionCode;
			releaseImages();
        	try {  
        		backgroundImage2 = Image.createImage("/gameMeun.png");       	
        	} catch(Exception _ex){ }
        	switch(actionCode){
        	case 0:
        		// pageKind keeps the current mode before openPurchase replaces the screen with
        		// mode 100.
        		pageKind=state;
        		openPurchase(2,0);
        		state=100;
        		break;
        	case 1:
        		// The item, key and gem lists show 8, 8 and 6 rows and save the current mode in
        		// previousState before switching.
        		scrollUpButton=new Menu(null,GameData.shopItemNames,0,38,8,1,140);
        		scrollUpButton.framed=false;
        	    scrollUpButton.layout();
        	    previousState=state;
        		state=107;
        		scrollUpButton.activate();
        		break;
        	case 2:
        		armorInfoMenu=new Menu(null,GameData.keyItemNames,0,38,8,1,140);
        		armorInfoMenu.framed=false;
        	    armorInfoMenu.layout();
        	    previousState=state;
        		state=108;
        		armorInfoMenu.activate();
        		break;
        	case 3:
        		ringInfoMenu=new Menu(null,GameData.gemItemNames,0,43,6,1,140);
        		ringInfoMenu.framed=false;
        		ringInfoMenu.layout();
        		previousState=state;
        		state=109;
        		ringInfoMenu.activate();
        		break;
        	}
		}else if ((Menu)source == configPanel) {
                
                // Every page first frees images and then loads its own set. Exceptions from
                // Image.createImage are ignored, so a failed image stays null.
                switch(actionCode) {
	                case 0:
	                
	                	releaseImages();
	                	try {
		            		backgroundImage2 = Image.createImage("/gameMeun.png");
		                    avatarFrame = Image.createImage("/touXiangKuang.png");
		                    gameOverImage = Image.createImage("/renWuJianTou.png");
	                    } catch(Exception _ex){ }
	                    // Row 0 hands off to loadIcons(0) after loading the frame and arrow
	                    // images.
	                    loadIcons(0);
	                    return;
	    
	    
	                //浏览背包
	                case 1:
	                    
	                	releaseImages();
	                	try {
		            		backgroundImage2 = Image.createImage("/gameMeun.png");
		            		iconBomb = fontSet.getImage("/qian.png");
		            	} catch(Exception _ex){ }
	                    labelIndex=0;
	                    String[] animeTxtA = null;
	                    // copyValidPairs returns rows of [id, count] or null. Each label is the
	                    // item name followed by " X" and the count.
	                    currentList = copyValidPairs(doorGrid);
	                    if(currentList!=null){
	                    	animeTxtA = new String[currentList.length];
		                    for(int a = 0;a<animeTxtA.length;a++)
		                    {
		                    	animeTxtA[a] = itemNames[currentList[a][0]]+" X"+currentList[a][1];
		                    }
		                    itemMenu2 = new Menu(null, animeTxtA, 6, 46, 7, 1, 220);
		                    itemMenu2.framed=false;
	                    }else{
	                    	// With an empty bag, a single "no items" row is shown. currentList
	                    	// stays null, so selecting that row returns early in the itemMenu2
	                    	// handler.
	                    	animeTxtA=new String[1];
	                    	for(int a = 0;a<animeTxtA.length;a++)
		                    {
	                    		animeTxtA[a] = "没有物品";
		                    }
	                    	itemMenu2 = new Menu(null, animeTxtA, 6, 46, 7, 1, 220);
	                    	itemMenu2.framed=false;
	                	}
	                    
	                    state = 27;
	                    itemMenu2.activate();
	                    return;
	                case 2:
	                    
	                    releaseImages();
	                    try {
		            		backgroundImage2 = Image.createImage("/gameMeun.png");
		                    avatarFrame = Image.createImage("/touXiangKuang.png");
		                    gameOverImage = Image.createImage("/renWuJianTou.png");
		            	} catch(Exception _ex){ }
	                    openLearnMenu();
	                	return;
	                
	                case 3:
	    				releaseImages();
	    				try {
	    					backgroundImage2 = Image.createImage("/gameMeun.png");
	    					avatarFrame = Image.createImage("/touXiangKuang.png");
	                	    gameOverImage = Image.createImage("/renWuJianTou.png");
	    				} catch(Exception _ex){ }
	    				loadIcons(1);
	    				String[] animeTxtC = null;
	                	// Lists the eight equipment positions of hero currentLevel, showing "not
	                	// equipped" where column 0 is negative.
	                	animeTxtC = new String[8];
	                	for(int a = 0;a<animeTxtC.length;a++){
	                		if(cellsA[currentLevel][a][0]<0){
	                			animeTxtC[a]="未装备";
	                		}else{
	                			animeTxtC[a] = equipNames[cellsA[currentLevel][a][0]];
	                		}
	                	}
	                	equipMenu2 = new Menu(null, animeTxtC, 0, 0, animeTxtC.length, 1, 88);
	                	equipMenu2.scrollable=false;
	                	state = 28;
	                    equipMenu2.activate();
	                    return;
	                case 4:
	                	
	                	releaseImages();
	                	try {
	                		backgroundImage2 = Image.createImage("/gameMeun.png");
	                    } catch(Exception _ex){ }
	                    showComposeMenu();
	                	return;
	                    
	                case 5:
		                    
		            	releaseImages();
		                try {
		            		backgroundImage2 = Image.createImage("/gameMeun.png");
		                } catch(Exception _ex){ }
		                // Scene items come from itemGrid as rows of [id, count]. The description
		                // of the first item is wrapped to width 180 for display.
		                currentList = collectSceneItems(itemGrid);
	                    if(currentList!=null){
	                    	animeTxtA = new String[currentList.length];
		                    for(int a = 0;a<animeTxtA.length;a++)
		                    {
		                    	animeTxtA[a] = itemNames [currentList[a][0]] +""+ currentList[a][1]+"个";
		                    }
	                    	homeButton=new Menu(null, animeTxtA, 65, 40, 6, 1, 130);
			                homeButton.framed=false;
	                    	homeButton.mode=1;
	                    	homeButton.layout();
	                    	itemDescription = GameBase.wrapText(itemDescriptions[currentList[0][0]],180);
	                    	state = 33;
	                    	homeButton.activate();
	                    	
	                	}else{
	                		// With no scene items, the menu has only a title and itemDescription
	                		// is null.
	                		homeButton=new Menu("没有场景道具", null, 65, 40, 1, 1, 130);
	                		homeButton.framed=false;
	                		homeButton.mode=1;
	                		homeButton.layout();
	                		itemDescription = null;
	                		
	                		state = 33;
		                    homeButton.activate();
	                	}
	                    
	                    return;
	                	
	                case 6:
	                	
	                	releaseImages();
	                	try {
	                        backgroundImage2 = Image.createImage("/gameMeun.png");
	                    } catch(Exception _ex){ }
	                    showTasks();
	                    return;
	   
	            case 7:
		                  
		            	releaseImages();
		                try {
		            		backgroundImage2 = Image.createImage("/gameMeun.png");
		                } catch(Exception _ex){ }
		                // The system menu shows every entry of GameData.systemOptions and runs in
		                // mode 26.
		                configMenu = new Menu(null, GameData.systemOptions,70,60, GameData.systemOptions.length, 1, 120);
		                configMenu.framed=false;
		                configMenu.mode=1;
		                configMenu.center();
		                configMenu.layout();
		                state = 26;
		                configMenu.activate();
		                break;
	        	}
                
                return;
                
            }else if ((Menu)source==null){
            	
            	// A callback with no source menu uses row 0 to enter mode 120. Any other code
            	// reopens the first shop list that still exists, checked in a fixed order, so an
            	// older list further down the chain is never reached while an earlier one is
            	// non-null.
            	if(actionCode==0){
            		state=120;
                	hudButton=null;
                	
                	return;
            	}else{
    	            if(battleFollowUp!=null){
    	            	hudButton=null;
    	            	battleFollowUp=null;
    	            	backgroundImage2=null;
    	            	state=30;
    	            	listMenu.activate();
    	            	return;
    	            }else if(buyListMenu!=null){
    	            	hudButton=null;
    	            	state=39;
    	            	buyListMenu.activate();
    	            	return ;
    	            }else if(buyEquipMenu!=null){
    	            	hudButton=null;
    	            	state=40;
    	            	buyEquipMenu.activate();
    	            	return ;
    	            }else if(scrollUpButton!=null){
    	            	hudButton=null;
        				state=107;
        				scrollUpButton.activate();
        				return;
        			}else if(armorInfoMenu!=null){
        				hudButton=null;
        				state=108;
        				armorInfoMenu.activate();
        				return;
        			}else if(ringInfoMenu!=null){
        				hudButton=null;
        				state=109;
        				ringInfoMenu.activate();
        				return;
        			}else if(bossSprite!=null){
        				hudButton=null;
        				// With only the hub left, images are reloaded and the hub menu is not
        				// reactivated here.
        				loadImages();
        			}
    	            return ;
                }
            }else if((Menu)source==activeSubMenu){
	            // Stores the player's answer for the event that nextScene names; findEvent returns
	            // -1 when no such event exists, and then nothing is stored.
	            if(findEvent(nextScene)!=-1){
	                eventChoices[findEvent(nextScene)]=actionCode;
	            }
	            
	            // Input is locked for 3 ticks so the key that closed the dialog does not also act
	            // on the map in mode 11.
	            keyLock=3;
	            activeMenu=null;
	            activeSubMenu=null;
	            state=11;
	            System.gc();
	            
	            return;
            }else if((Menu)source==equipMenu2){
            	// Equipment changes are handled only for hero indices 0 to 2; for any other hero
            	// the selection does nothing.
            	if(currentLevel<=2){
            		equipType = equipMenu2.getSelected();
                   
    				// Positions 6 and 7 both take equipment of type 6.
    				if(equipType==7)equipType=6;
    				
    				// Counts bag rows that are filled, of the chosen type and wearable by this
    				// hero. The fit code must contain the hero's digit: for example code 13 fits
    				// heroes 0 and 2, and 123 fits everyone.
    				int l = 0;
    				for(int a=0;a<equipSlots.length;a++){
    					if(equipSlots[a][0] >= 0)
    						if(equipType==equipSlots[a][1])
    							if(currentLevel==0?(equipSlots[a][2]==1||equipSlots[a][2]==12||equipSlots[a][2]==13||equipSlots[a][2]==123)
    								:currentLevel==1?(equipSlots[a][2]==2||equipSlots[a][2]==12||equipSlots[a][2]==23||equipSlots[a][2]==123)
    								:(currentLevel!=2||equipSlots[a][2]==3||equipSlots[a][2]==13||equipSlots[a][2]==23||equipSlots[a][2]==123))
    								l++;
    				}
    				// The notice appears only when nothing fits and the position is empty. A
    				// filled position with no candidates still opens a menu that holds just the
    				// unequip row.
    				if(l==0&&cellsA[currentLevel][equipMenu2.getSelected()][0]<0){
    					showNotice("提示:\n当前背包中没有可用装备！",3000);
    					equipMenu2.activate();
    					return;
    				}
    				int x = 1;
    				String[] itemsA = new String[l+1];
    				equipChoiceIndices = new int[l+1];
    				//卸下装备
    				itemsA[0]="卸下装备";
    				equipChoiceIndices[0]=-1;
    				// The second pass applies the same filter as the count, so x ends exactly at
    				// l+1.
    				for(int a=0;a<equipSlots.length;a++){
    					if(equipSlots[a][0] >= 0)
    						if(equipType==equipSlots[a][1])
	    							if(currentLevel==0?(equipSlots[a][2]==1||equipSlots[a][2]==12||equipSlots[a][2]==13||equipSlots[a][2]==123)
	        								:currentLevel==1?(equipSlots[a][2]==2||equipSlots[a][2]==12||equipSlots[a][2]==23||equipSlots[a][2]==123)
	        								:(currentLevel!=2||equipSlots[a][2]==3||equipSlots[a][2]==13||equipSlots[a][2]==23||equipSlots[a][2]==123)){
	        							itemsA[x]=equipNames[equipSlots[a][0]];
	        							equipChoiceIndices[x]=a;
	        							x++;
	    							}
    				}
    				equipChoice = new Menu(null, itemsA, 116, 104, 7, 1, 104);
    				equipChoice.framed=false;
    				equipChoice.activate();
            		}
    				return;
    				
            }else if((Menu)source==equipChoice){
            	confirmIndex=0;
            	// Choosing unequip on an empty position is rejected and the choice list stays
            	// open.
            	if(cellsA[currentLevel][equipMenu2.getSelected()][0]<0&&equipChoice.getSelected()==0){
            		showNotice("提示:\n没有装备，不能卸下",3000);
            		equipChoice.activate();
            		return ;
            	}
            	if(equipChoice.getSelected()==0){
            		confirmIndex=2;
            		confirmButton=new Menu("是否卸下？",GameData.yesNo,0,0,2,1,216);
            		confirmButton.center();
            		confirmButton.layout();
            		confirmButton.activate();
            		return ;
            	}
            	
            	
            	// A filled position asks to replace (confirmIndex 1); an empty one asks to equip
            	// (confirmIndex 0).
            	if(cellsA[currentLevel][equipMenu2.getSelected()][0]>=0){
            		confirmIndex=1;
            		confirmButton=new Menu("是否替换？",GameData.yesNo,0,0,2,1,216);
            		confirmButton.center();
            		confirmButton.layout();
            		confirmButton.activate();
            		return ;
            	}
            	confirmIndex=0;
            	confirmButton=new Menu("是否装备？",GameData.yesNo,0,0,2,1,216);
        		confirmButton.center();
        		confirmButton.layout();
        		confirmButton.activate();
        		return;
            }else if((Menu)source==confirmButton){
            	switch(actionCode){
            	case 0:
            		// Equip applies the item's effects to the hero and then clears its bag row.
            		// Replace first calls loadSlot for the position and then does the same.
            		if(confirmIndex==0){
            			applyEquipEffects(currentLevel,equipChoiceIndices[equipChoice.getSelected()],equipMenu2.getSelected());
            			clearSlot(equipChoiceIndices[equipChoice.getSelected()]);
            		}else if(confirmIndex==1){
            			loadSlot(equipMenu2.getSelected());
            			applyEquipEffects(currentLevel,equipChoiceIndices[equipChoice.getSelected()],equipMenu2.getSelected());
            			clearSlot(equipChoiceIndices[equipChoice.getSelected()]);
            		}else if(confirmIndex==2){
            			loadSlot(equipMenu2.getSelected());
            			applyEquipEffects(currentLevel,equipChoiceIndices[equipChoice.getSelected()],equipMenu2.getSelected());
            			for(int a=0;a<14;a++){
            				cellsA[currentLevel][equipMenu2.getSelected()][a]=0;
            				cellsA[currentLevel][equipMenu2.getSelected()][0]=-1;
            			}
            		}
            		confirmButton=null;
            		equipChoice=null;
            		// The equipment page is rebuilt so its labels match the new gear.
            		buildEquipMenu();
            		break;
            	case 1:
            		confirmButton=null;
            		equipChoice=null;
            		equipMenu2.activate();
            		break;
            	}
            }else if((Menu)source == cancelButton){
            	// Counts how many of the recipe's materials are in stock in at least the required
            	// amount. For example, needing 3 and 1 with stocks of 3 and 0 gives a count of 1
            	// out of 2, so the craft is refused.
            	cancelCount=actionCode;
        		int l2=0;
        		for(int l3=0;l3<GameFlags.materials[cancelValues[cancelCount]].length;l3++){
        			if(getStock(GameFlags.materials[cancelValues[cancelCount]][l3])>=GameFlags.amounts[cancelValues[cancelCount]][l3]){
        				l2++;
        			}
        		}
        		if(l2==GameFlags.materials[cancelValues[cancelCount]].length){
        			craftPanel=new Menu("是否要合成出"+itemNames[GameFlags.products[cancelValues[cancelButton.getSelected()]]],GameData.yesNo,0,0,2,1,216);
    				craftPanel.center();
    				craftPanel.layout();
        			craftPanel.activate();
        			return;
        		}
        		showNotice("提示:\n材料不足",3000);
        		cancelButton.activate();
            }else if((Menu)source == craftPanel){
            	switch(actionCode){
            	case 0:
            		// Confirming a craft starts a ResultBoard with animIndex -1 in mode 58.
            		animIndex=-1;
            		animator=new ResultBoard();
            		state=58;
            		break;
            	case 1:
            		craftPanel=null;
            		cancelButton.activate();
            		break;
            	}
            }else if((Menu)source == sellListMenu){
            	// Selecting a row in the sell or buy list only switches mode (44 or 43); the
            	// selection is read there through getSelected.
            	state=44;
            	return;
            }else if((Menu)source == buyListMenu){
            	state=43;
            	return;
            }else if((Menu)source == buyConfirm){
            	switch(actionCode){
            	case 0:
            		buyConfirm=null;
            		// Total cost is quantity times the item's stat 3 price, for example 3 x 25 =
            		// 75.
            		int m=GameBase.itemStat(itemIds2[buyListMenu.getSelected()],3);
            		int money1=quantity*m;
            		gold-=money1;
            		buyListMenu.activate();
            		state=39;
            		addItem(itemIds2[buyListMenu.getSelected()],quantity,true);
            		break;
            	case 1:
            		buyConfirm=null;
            		buyListMenu.activate();
            		state=39;
            		break;
				
            	}
            	// Both answers reset ownedCount and quantity so the next purchase starts from
            	// zero.
            	ownedCount=0;
            	quantity=0;
            	return;
            }else if((Menu)source == exitToggle){
            	switch(actionCode){
    				case 0:
    					exitToggle=null;
    					int h=GameBase.itemStat(itemIds2[sellListMenu.getSelected()],3);
    					// 卖出价为买入价的四分之一
    					int money2=quantity*(h/4);
    					// With integer division, a price of 30 sells for 7 each, so 2 items bring
    					// 14. Any price below 4 sells for 0.
    					gold+=money2;
    					removeItem(itemIds2[sellListMenu.getSelected()],quantity,false);
    					// The sell list is rebuilt for the current category after the items are
    					// removed.
    					filterCategory(currentCategory);
    					break;
    				case 1:
    					exitToggle=null;
    					sellListMenu.activate();
    					state=41;
    					break;
            	}
            	quantity=0;
            	return;
            }else if((Menu)source == buyEquipMenu){
            	// Looks for the first empty bag row; l2 stays -1 when the bag is full.
            	int l2=-1;
        		for(int a=0;a<equipSlots.length;a++){
        			if(equipSlots[a][0]<0){
        				l2=a;
        				break;
        			}
        		}
        		if(l2>=0){
        			// Equipment price comes from equipment stat 5, not item stat 3.
        			int c=GameBase.equipStat(itemIds2[buyEquipMenu.getSelected()],5);
        			if(gold<c){
        				state=40;
        				showNotice("钱不够，不能购买！",3000);
        				buyEquipMenu.activate();
        				return;
        			}
        			buyEquipConfirm=new Menu("是否购买该装备",GameData.yesNo,0,0,2,1,180);
    				buyEquipConfirm.center();
    				buyEquipConfirm.layout();
    				buyEquipConfirm.activate();
        		}else{
        			showNotice("装备包已满，无法购买",3000);
        			buyEquipMenu.activate();
        		}
        		return ;
            }else if((Menu)source == buyEquipConfirm){
            	switch(actionCode){
            	case 0:
            		buyEquipConfirm=null;
            		int c=GameBase.equipStat(itemIds2[buyEquipMenu.getSelected()],5);
            		gold-=c;
            		buyEquipMenu.activate();
            		// The bought equipment goes into the bag through addReward after the gold is
            		// deducted.
            		addReward(itemIds2[buyEquipMenu.getSelected()],true, true);
            		break;
            	case 1:
            		buyEquipConfirm=null;
            		buyEquipMenu.activate();
            		break;
            	}
            }else if((Menu)source == confirmMenuA){
            	// The chosen sale row is remembered for the yes/no answer.
            	sellEquipIndex=actionCode;
            	continueButton=new Menu("卖出该装备？",GameData.yesNo,0,0,2,1,140);
    			continueButton.center();
    			continueButton.layout();
    			continueButton.activate();
    			return;
            }else if((Menu)source == continueButton){
            	switch(actionCode){
            	case 0:
            		// Selling returns a quarter of the equipment's stat 5 price, rounded down.
            		int money6=GameBase.equipStat(equipSlots[itemIds2[sellEquipIndex]][0],5)/4;
            		addGold(money6,false);
            		clearSlot(sellEquipIndex);
            		
            		// After the sale the remaining filled bag rows are counted. If none are left,
            		// the map image and a 16x16 TileScroller are restored if they were released,
            		// and play returns to the map in mode 11.
            		int h1=0;
                	for(int index=0;index<equipSlots.length;index++){
                		if(equipSlots[index][0]>=0){
                			h1++;
                		}
                	}
                	if(h1==0){
                		if(mapImage==null)
                    	    loadMapImage(mapName);
                	    if(mapView==null){
                		    mapView=new TileScroller(16,16);
                		    mapView.render(tileData,scrollX,scrollY);
                	    }
                		confirmMenuA=null;
                		continueButton=null;
                		backgroundImage2=null;
                		backgroundImage3=null;
                	    state=11;
                	    
                	    showNotice("提示:\n物品数量为零，没有可以出售的物品。",3000);
                	    return ;
                	}
            		// The sale list is rebuilt; itemIds2 maps each new row back to its equipSlots
            		// index.
            		String[] item1=new String[h1];
            		itemIds2=new int[h1];
            		int a=0;
            		for(int index=0;index<equipSlots.length;index++){
                		if(equipSlots[index][0]>=0){
                			itemIds2[a]=index;
                			item1[a]=equipNames[equipSlots[index][0]];
                			a++;
                		}
                	}
            		
            		continueButton=null;
					if(confirmMenuA!=null)
						confirmMenuA=null;
					confirmMenuA=new Menu("",item1,2,37,5,1,180);
            		confirmMenuA.activate();
            		state=42;
            		break;
            	case 1:
            		continueButton=null;
            		confirmMenuA.activate();
            		state=42;
            		break;
            	}
            }else if((Menu)source==null){
            		switch(actionCode){
                	case 0:
                		forgetSkill(frameCounter,inventoryIndex,false);
                		gemButton=null;
                		questButton=null;
                		openLearnMenu();
                		break;
                	case 1:
                		gemButton=null;
                		questButton.activate();
                		break;
                	}
            }else if((Menu)source==questButton){
            	// Row 0 asks which party member is the target, listed in activeSprites order, in
            	// mode 35; row 1 returns to the skill list.
            	switch(actionCode){
            	case 0:
                	String[] item = new String[activeSprites.size()];
                	for(int a=0;a< item.length;a++)
                	{
                		item[a]=GameData.heroNames[((Actor)activeSprites.elementAt(a)).heroIndex];
                	}
                	equipMenu=new Menu(null, item, 0, 0, 3, 1, 216);
    				equipMenu.center();
    				equipMenu.layout();
    				equipMenu.activate();
                	state = 35;
            		break;
            	case 1:
            		questButton=null;
            		inventoryButton.activate();
            		break;
            	}
            }else if((Menu)source==inventoryButton){
            	inventoryIndex=actionCode;
            	// Only a slot holding a skill opens the options menu; selecting an empty slot
            	// leaves no menu active.
            	if(itemIds[frameCounter][inventoryIndex]>=0){
            		selectedSkillId=itemIds[frameCounter][inventoryIndex];
            		questButton=new Menu(null,GameData.skillOptions,0,0,2,1,216);
            		questButton.center();
            		questButton.layout();
            		questButton.activate();
            		return;
            	}
            }else if((Menu)source==gemConfirm){
            	switch(actionCode){
            	case 0:
            		// The gem id is written into the chosen socket and one gem is removed from the
            		// bag. The list and its label are then refreshed.
            		entityData[buttonCount][hoverIndex]=gemId;
            		gemConfirm=null;
            		hoverButton=null;
            		removeItem(gemId,1,false);
            		detailMenu=null;
            		state=27;
            		refreshItemList();
            		selectedLabel=buildItemLabel();
            		break;
            	case 1:
            		gemConfirm=null;
            		detailMenu.activate();
            		break;
            	}
            }else if((Menu)source==detailMenu){
            	gemId=buttonRects[actionCode][0];
            	String text;
            	// An empty socket (-1) asks whether to insert the gem; a filled socket asks
            	// whether to swap the old gem's effect for the new one.
            	if(entityData[buttonCount][hoverIndex]==-1){
            		text="是否镶嵌"+gemEffectText(gemId)+"的宝石";
            	}else{
            		text="是否把"+gemEffectText(entityData[buttonCount][hoverIndex])+"的宝石更换为"+gemEffectText(gemId)+"的宝石";
            	}
            	gemConfirm=new Menu(text,GameData.yesNo,0,50,2,1,216);
            	gemConfirm.layout();
            	gemConfirm.center();
            	gemConfirm.activate();
            	return;
            }else if((Menu)source==hoverButton){
            	hoverIndex=actionCode;
            	// collectGems returns null when the bag has no gems, and the socket dialog then
            	// closes back to the item list.
            	buttonRects=collectGems();
            	if(buttonRects==null){
            		dropMenu=null;
            		hoverButton=null;
            		state=27;
            		showNotice("提示:\n没有镶嵌用的宝石",3000);
            		itemMenu2.activate();
            		return;
            	}
            	String[] gems=new String[buttonRects.length];
            	for(int a=0;a<gems.length;a++){
            		// Each row shows the gem name followed by its count.
            		gems[a]=itemNames[buttonRects[a][0]]+"      X"+buttonRects[a][1];
            	}
            	detailMenu=new Menu(null,gems,42,25,9,1,216);
            	detailMenu.layout();
            	detailMenu.framed=false;
            	detailMenu.activate();
            	state=37;
            }else if((Menu)source==confirmMenu){
            	// Yes: only one option menu is non-null at a time, and that one decides the
            	// action. Equipment rows are cleared with clearSlot, while item rows are removed
            	// with a count of 99.
            	switch(actionCode){
            	case 0:
            		if(dropMenu!=null){
            			clearSlot(buttonCount);
            			refreshItemList();
            			state=27;
            			confirmMenu=null;
            			dropMenu=null;
            			return;
            		}
            		if(backButton!=null){
            			clearSlot(buttonCount);
            			refreshItemList();
            			state=27;
            			confirmMenu=null;
            			backButton=null;
            			return;
            		}
            		if(removeMenuC!=null){
            			removeItem(currentList[buttonCount][0],99,false);
            			refreshItemList();
            			state=27;
            			confirmMenu=null;
            			removeMenuC=null;
            			return;
            		}
            		if(creditsButton!=null){
            			removeItem(currentList[buttonCount][0],99,false);
            			refreshItemList();
            			state=27;
            			confirmMenu=null;
            			creditsButton=null;
            			return;
            		}
            		if(musicButton!=null){
            			removeItem(currentList[buttonCount][0],99,false);
            			refreshItemList();
            			state=27;
            			confirmMenu=null;
            			musicButton=null;
            			return;
            		}
            		if(buyMenu!=null){
            			removeItem(currentList[buttonCount][0],99,false);
            			refreshItemList();
            			state=27;
            			confirmMenu=null;
            			buyMenu=null;
            			return;
            		}
            		break;
            	// No: the open option menu is dropped and the bag list reopens in mode 27.
            	case 1:
            		if(dropMenu!=null){
            			confirmMenu=null;
            			dropMenu=null;
            			state=27;
            			itemMenu2.activate();
            			return;
            		}
            		if(backButton!=null){
            			confirmMenu=null;
            			backButton=null;
            			state=27;
            			itemMenu2.activate();
            			return;
            		}
            		if(removeMenuC!=null){
            			confirmMenu=null;
            			removeMenuC=null;
            			state=27;
            			itemMenu2.activate();
            			return;
            		}
            		if(creditsButton!=null){
            			confirmMenu=null;
            			creditsButton=null;
            			state=27;
            			itemMenu2.activate();
            			return;
            		}
            		if(musicButton!=null){
            			confirmMenu=null;
            			musicButton=null;
            			state=27;
            			itemMenu2.activate();
            			return;
            		}
            		if(buyMenu!=null){
            			confirmMenu=null;
            			buyMenu=null;
            			state=27;
            			itemMenu2.activate();
            		}
            		break;
            	}
            }else if((Menu)source==backButton){
            	// Options for equipment without sockets: row 0 asks to confirm the discard and row
            	// 1 goes back.
            	switch(actionCode){
            	case 0:
            		confirmMenu=new Menu("真是要丢弃"+equipNames[currentList[buttonCount][0]]+"吗？",GameData.yesNo,0,0,2,1,216);
            		confirmMenu.style=30;
            		confirmMenu.center();
            		confirmMenu.layout();
            		confirmMenu.activate();
            		return;
            	case 1:
            		backButton=null;
            		state=27;
            		itemMenu2.activate();
            		break;
            	}
            }else if((Menu)source==dropMenu){
            	switch(actionCode){
            	case 0:
            		int slots;
            		// The number of sockets is equipment stat 3. Each label shows the socket
            		// number counting from 1, followed by the gem name or "empty".
            		String[] slotLabels=new String[slots=GameBase.equipStat(currentList[buttonCount][0],3)];
            		for(int a=0;a<slotLabels.length;a++){
            			if(entityData[buttonCount][a]>-1){
            				slotLabels[a]="插槽"+(a+1)+":"+itemNames[entityData[buttonCount][a]];
            			}else{
            				slotLabels[a]="插槽"+(a+1)+":空";
            			}
            		}
            		// The socket list replaces dropMenu, which is nulled so that later
            		// confirmations do not take the equipment discard path.
            		hoverButton=new Menu(null,slotLabels,8,38,slotLabels.length,1,216);
            		hoverButton.center();
            		hoverButton.activate();
            		dropMenu=null;
            		state=27;
            		return;
            	case 1:
            		confirmMenu=new Menu("真是要丢弃"+equipNames[currentList[buttonCount][0]]+"吗？",GameData.yesNo,0,0,2,1,216);
            		confirmMenu.style=30;
            		confirmMenu.center();
            		confirmMenu.layout();
            		confirmMenu.activate();
            		return;
            	case 2:
            		dropMenu=null;
            		state=27;
            		itemMenu2.activate();
            		break;
            	}
            }else if((Menu)source==buyMenu){
            	switch(actionCode){
            	case 0:
            		// Discard confirmations use style 30 and name the item through itemNames,
            		// while equipment uses equipNames.
            		confirmMenu=new Menu("真是要丢弃"+itemNames[currentList[buttonCount][0]]+"吗？",GameData.yesNo,0,0,2,1,216);
            		confirmMenu.style=30;
            		confirmMenu.center();
            		confirmMenu.layout();
            		confirmMenu.activate();
            		return;
            	case 1:
            		buyMenu=null;
            		state=27;
            		itemMenu2.activate();
            		break;
            	}
            }else if((Menu)source==musicButton){
            	switch(actionCode){
            	case 0:
            		confirmMenu=new Menu("真是要丢弃"+itemNames[currentList[buttonCount][0]]+"吗？",GameData.yesNo,0,0,2,1,216);
            		confirmMenu.style=30;
            		confirmMenu.center();
            		confirmMenu.layout();
            		confirmMenu.activate();
            		return;
            	case 1:
            		musicButton=null;
            		state=27;
            		itemMenu2.activate();
            		break;
            	}
            }else if((Menu)source==removeMenuC){
            	switch(actionCode){
            	case 0:
            		removeMenuC=null;
            		// Use: pick the hero who receives the item. questButton is null on this path,
            		// so the equipMenu handler calls useItemOnHero.
            		String[] heroes=new String[activeSprites.size()];
            		for(int a=0;a<heroes.length;a++){
            			heroes[a]=GameData.heroNames[((Actor)activeSprites.elementAt(a)).heroIndex];
            		}
            		equipMenu=new Menu(null,heroes,0,0,3,1,216);
            		equipMenu.center();
            		equipMenu.layout();
            		equipMenu.activate();
            		return;
            	case 1:
            		confirmMenu=new Menu("真是要丢弃"+itemNames[currentList[buttonCount][0]]+"吗？",GameData.yesNo,0,0,2,1,216);
            		confirmMenu.style=30;
            		confirmMenu.center();
            		confirmMenu.layout();
            		confirmMenu.activate();
            		return;
            	case 2:
            		removeMenuC=null;
            		state=27;
            		itemMenu2.activate();
            		break;
            	}
            }else if((Menu)source==creditsButton){
            	switch(actionCode){
            	case 0:
            		creditsButton=null;
            		String[] heroes=new String[activeSprites.size()];
            		for(int a=0;a<heroes.length;a++){
            			heroes[a]=GameData.heroNames[((Actor)activeSprites.elementAt(a)).heroIndex];
            		}
            		equipMenu=new Menu(null,heroes,0,0,3,1,216);
            		equipMenu.center();
            		equipMenu.layout();
            		equipMenu.activate();
            		return;
            	case 1:
            		confirmMenu=new Menu("真是要丢弃"+itemNames[currentList[buttonCount][0]]+"吗？",GameData.yesNo,0,0,2,1,216);
            		confirmMenu.style=30;
            		confirmMenu.center();
            		confirmMenu.layout();
            		confirmMenu.activate();
            		return;
            	case 2:
            		creditsButton=null;
            		state=27;
            		itemMenu2.activate();
            		break;
            	}
            }else if((Menu)source==equipMenu){
            	// The chosen party entry becomes the target hero index.
            	currentLevel=((Actor)activeSprites.elementAt(actionCode)).heroIndex;
            	equipMenu=null;
            	if(questButton==null){
            		useItemOnHero();
            		return;
            	}
            	// 只有可在菜单中使用的恢复类技能才能施放
            	if(skillStat(selectedSkillId,2)==0&&(skillStat(selectedSkillId,1)==0||skillStat(selectedSkillId,1)==1||skillStat(selectedSkillId,1)==4)){
            		selectedSkillId=itemIds[frameCounter][inventoryIndex];
            		// The caster pays comboLimit mana and comboTimeout hit points; with less mana
            		// than comboLimit nothing changes.
            		if(mp[frameCounter]>=comboLimit){
            			hp[frameCounter]-=comboTimeout;
            			mp[frameCounter]-=comboLimit;
            			// Bonus is derived from the level, which is the use count divided by 30.
            			// Type 1 restores all six party entries, any other type only the target.
            			// Each entry gets stat 5 + bonus x stat 6 hp and stat 7 + bonus x stat 8
            			// mp.
            			int skillLevel=levelScores[frameCounter][inventoryIndex]/30;
            			int bonus=GameData.levelBonus(skillLevel);
            			if(skillStat(selectedSkillId,1)!=1){
            				hp[currentLevel]+=skillStat(selectedSkillId,5)+bonus*skillStat(selectedSkillId,6);
            				mp[currentLevel]+=skillStat(selectedSkillId,7)+bonus*skillStat(selectedSkillId,8);
            			}else{
            				for(int a=0;a<6;a++){
            					hp[a]+=skillStat(selectedSkillId,5)+bonus*skillStat(selectedSkillId,6);
            					mp[a]+=skillStat(selectedSkillId,7)+bonus*skillStat(selectedSkillId,8);
            				}
            			}
            			// Only the upper bound is enforced: values above the maximum are cut back
            			// to it.
            			for(int a=0;a<6;a++){
            				if(hp[a]>maxHp[a]){
            					hp[a]=maxHp[a];
            				}
            				if(mp[a]>maxMp[a]){
            					mp[a]=maxMp[a];
            				}
            			}
            			// Each cast adds one use, so every 30 casts raise the skill level by one.
            			levelScores[frameCounter][inventoryIndex]++;
            			openLearnMenu();
            			questButton=null;
            			// The notice reports only the hit points restored, not the mana.
            			showNotice(GameData.heroNames[currentLevel]+"生命+"+(skillStat(selectedSkillId,5)+bonus*skillStat(selectedSkillId,6)),3000);
            			inventoryButton.activate();
            			return;
            		}
            		openLearnMenu();
            		questButton=null;
            		showNotice("提示:\n法力不足",3000);
            		inventoryButton.activate();
            		return;
            	}
            	openLearnMenu();
            	questButton=null;
            	showNotice("提示:\n技能不能使用",3000);
            	inventoryButton.activate();
            	return;
            }else if((Menu)source==itemMenu2){
            	buttonCount=itemMenu2.getSelected();
            	// A null list means the placeholder row is showing, so there is nothing to act on.
            	if(currentList==null){
            		return;
            	}
            	switch(actionMode){
            	case 0:
            		// In mode 0, item types 0, 1, 5 and 7 get the use/discard/back menu, type 6
            		// gets the same options through removeMenuC, and types 9 and 10 are refused
            		// outside battle.
            		switch(GameBase.itemStat(currentList[buttonCount][0],1)){
            		case 0:
            		case 1:
            		case 5:
            		case 7:
            			creditsButton=new Menu(null,GameData.useOptions,0,0,3,1,216);
            			creditsButton.center();
            			creditsButton.layout();
            			creditsButton.activate();
            			state=35;
            			return;
            		case 6:
            			removeMenuC=new Menu(null,GameData.useOptions,0,0,3,1,216);
            			removeMenuC.center();
            			removeMenuC.layout();
            			removeMenuC.activate();
            			state=35;
            			return;
            		case 9:
            		case 10:
            			state=27;
            			showNotice("该物品只能在战斗中使用",3000);
            			itemMenu2.activate();
            			return;
            		default:
            			return;
            		}
            	case 1:
            		// Equipment with at least one socket gets a three-option menu with socketing;
            		// other equipment gets discard or back.
            		if(GameBase.equipStat(currentList[buttonCount][0],3)>0){
            			dropMenu=new Menu(null,GameData.equipOptions,0,0,3,1,216);
            			dropMenu.center();
            			dropMenu.layout();
            			dropMenu.activate();
            			state=35;
            			return;
            		}
            		backButton=new Menu(null,GameData.dropOptions,0,0,2,1,216);
            		backButton.center();
            		backButton.layout();
            		backButton.activate();
            		state=35;
            		return;
            	case 2:
            		// Modes 2 and 3 offer only discard or back, for item types 2 and 4 and for
            		// type 3 respectively. Other types do nothing.
            		switch(GameBase.itemStat(currentList[buttonCount][0],1)){
            		case 2:
            		case 4:
            			buyMenu=new Menu(null,GameData.dropOptions,0,0,2,1,216);
            			buyMenu.center();
            			buyMenu.layout();
            			buyMenu.activate();
            			state=35;
            			return;
            		default:
            			return;
            		}
            	case 3:
            		switch(GameBase.itemStat(currentList[buttonCount][0],1)){
            		case 3:
            			musicButton=new Menu(null,GameData.dropOptions,0,0,2,1,216);
            			musicButton.center();
            			musicButton.layout();
            			musicButton.activate();
            			state=35;
            			return;
            		default:
            			return;
            		}
            	}
            	return;
            }else if((Menu)source==configMenu){
            	switch(actionCode){
            	case 0:
            		configMenu=null;
            		backgroundImage2=null;
            		configPanel=null;
            		// Returning to the map reloads the map image and view only if they were
            		// released, so an intact view keeps its scroll position.
            		if(mapImage==null)
            			loadMapImage(mapName);
            		if(mapView==null){
            			mapView=new TileScroller(16,16);
            			mapView.render(tileData,scrollX,scrollY);
            		}
            		state=11;
            		return;
            	case 1:
            		// 最后一个存档位不用于手动保存
            		String[] slots;
            		// The labels are copied into an array one shorter, which drops the last slot
            		// from the save list.
            		String[] saveSlots=new String[(slots=saveSlotLabels()).length-1];
            		for(int a=0;a<saveSlots.length;a++){
            			saveSlots[a]=slots[a];
            		}
            		exitConfirm=new Menu(null,saveSlots,48,65,saveSlots.length,1,165);
            		// Marks this save as started from the system menu.
            		lastY=2;
            		exitConfirm.framed=false;
            		exitConfirm.center();
            		exitConfirm.layout();
            		state=55;
            		exitConfirm.activate();
            		return;
            	case 2:
            		// Loading offers every slot, including the one left out of manual saving.
            		String[] loadSlots=saveSlotLabels();
            		loadSlotMenu=new Menu(null,loadSlots,48,65,loadSlots.length,1,165);
            		loadSlotMenu.center();
            		loadSlotMenu.layout();
            		loadSlotMenu.framed=false;
            		state=56;
            		loadSlotMenu.activate();
            		return;
            	case 3:
            		equipSlotMenu=new Menu(null,GameData.settingOptions,70,68,5,1,120);
            		equipSlotMenu.framed=false;
            		equipSlotMenu.center();
            		equipSlotMenu.layout();
            		state=60;
            		equipSlotMenu.activate();
            		return;
            	case 4:
            		helpShown=false;
            		helpScroll=0;
            		// Help text is wrapped to width 200 and shown from the top in mode 6.
            		helpLines=GameBase.wrapText(GameData.helpText,200);
            		state=6;
            		return;
            	case 5:
            		configMenu=null;
            		backgroundImage2=null;
            		configPanel=null;
            		// The menus and background are released before leaving for screen 0.
            		switchScreen(0);
            		break;
            	}
            }else if((Menu)source==exitConfirm){
            	saveGame(actionCode);
            	// The mode after saving depends on where the save list was opened: the system menu
            	// (mode 26) or the map (mode 11).
            	if(lastY==2){
            		exitConfirm=null;
            		state=26;
            		showNotice("保存成功",3000);
            		configMenu.activate();
            		return;
            	}
            	exitConfirm=null;
            	state=11;
            	showNotice("保存成功",3000);
            	return;
            }else if((Menu)source==loadSlotMenu){
            	int slot=actionCode;
            	// The mode is set to 11 before loadGame is called, so the loaded game resumes on
            	// the map.
            	dialogPending=true;
            	state=11;
            	loadGame(slot);
            	return;
            }else if((Menu)source==cancelSprite){
            	int slot=actionCode;
            	// Loading from this list sets deleteConfirmed and mode 3 before loadGame is
            	// called.
            	deleteConfirmed=true;
            	state=3;
            	loadGame(slot);
            	return;
            }else if((Menu)source==equipSlotMenu){
            	switch(actionCode){
            	// Row 4 restores the background colour to 222, 214, 198 and the volume to 60, and
            	// applies the volume to the sound player at once.
            	case 4:
            		bgRed=222;
            		bgGreen=214;
            		bgBlue=198;
            		volume=60;
            		sound.setVolume(volume);
            		break;
            	}
            }
	}

}
