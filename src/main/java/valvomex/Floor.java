/*
 * Models one map cell: a tile type, a stack of items and the animation counters for both. The
 * owning Level supplies sprites, skin tiles, the clock and the door-skip flag. Renderers read
 * getSpriteLow/getFrameLow for the tile layer and getSpriteMedium/getFrameMedium/getItemAlpha for
 * the item layer. roll advances all counters once per step. test decides walkability, and push,
 * blow, open and setType change the tile. Only the last item added is drawn, animated or picked
 * up.
 */
package valvomex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class Floor { 
    /**
     * Tile-layer frame, reset to 0 by setType. Open doors count it up to doorFrames-1, elevators
     * cycle it modulo elevatorFrames, and a POL tile draws the skin floor only while it is above
     * zero.
     */
    int frame = 0;
    /**
     * Sprite tick of the EXIT animation. roll advances it only while the level is done, and
     * getFrameLow reads it.
     */
    int tick = 0;
	/**
	 * Frame of the top item; it is shared by the whole stack, so any addItem resets or reseeds it.
	 */
	int itemFrame = 0;  
    /**
     * Counts roll calls; item frames step only when it wraps to 0, i.e. once every itemFrameDelay
     * (6) calls.
     */
    int delayItem = 0;
	static int floorFrames = 1;
	static int elevatorFrames = 8;
	static int doorFrames = 11;
	static int exitFrames = 25;
    static int itemFrameDelay = 6;
    /** Sprite of the bomb item. */
    static int spriteBomb = 211;
    public static final String ICE_OVERLAY_SPRITE = "ICE_OVERLAY";

    /** Opacity of the ice overlay drawn over POL_LED tiles. */
    public static final float ICE_OVERLAY_ALPHA = 0.3f;
    boolean busy = false;
	/**
	 * Picks the _H or _V door sprite in getSpriteLow.
	 */
	boolean doorHorizontal = true; 
	
	
	/**
	 * Set by open when the key matches. It makes the door walkable in test and lets roll run the
	 * door animation.
	 */
	boolean doorOpen = false;
	
    /**
     * Stays -1 until setIndex is called.
     */
    private int index = -1; 
 
    int x;
    int y;
    private final Level owner;

    // Door sprites: horizontal and vertical variants.
    private static final int DOOR_BLACK_H = 2114;
    private static final int DOOR_BLACK_V = 2115;
    private static final int DOOR_RED_H = 6;
    private static final int DOOR_RED_V = 116;
    private static final int DOOR_GREEN_H = 7;
    private static final int DOOR_GREEN_V = 117;
    private static final int DOOR_BLUE_H = 8;
    private static final int DOOR_BLUE_V = 118;
    private static final int DOOR_YELLOW_H = 9;
    private static final int DOOR_YELLOW_V = 119;

    /**
     * Used as a stack: add appends, and reads and pickups use the last element.
     */
    private final ArrayList<Item> items = new ArrayList<Item>(); 
    
    private TypeFloor type;

    private boolean onlyForTwoPlayers = false;

	public void setOnlyForTwoPlayers(boolean onlyForTwoPlayers) {
		this.onlyForTwoPlayers = onlyForTwoPlayers;
	}

	public boolean isOnlyForTwoPlayers() {
		return onlyForTwoPlayers;
	}
    
	 
	public Floor(TypeFloor t, int x, int y, Level owner){
		this.x = x;
		this.y = y;
		this.owner = owner;
		this.type = t;		
	}

    private SpriteRegistry sprites() {
		return owner.sprites();
	}
	
	public TypeFloor getType(){
		return this.type;
	}
	
	public Item getLastItem(){
		// Empty cells return the NOITEM sentinel instead of null, so the item switches below
		// always get a value.
		if(items.isEmpty()) return Item.NOITEM;
		return items.get(items.size()-1);
	}
	
	public Item pickUpItem(){	
		if(items.isEmpty()) return Item.NOITEM;		
		return items.remove(items.size()-1);
	}
	
	public void removeItem(Item i){
		// Removes only the first equal element, so one duplicate of several stays.
		items.remove(i);	
	}
	
	public void delItem(){			
		items.clear();
	}

	public int countItem(Item i){
		return Collections.frequency(items, i);
	}
	
	/**
	 * A diamond starts at a random frame in [0, frame count); with 0 frames it uses 0 and avoids
	 * nextInt(0). Any other item restarts the shared item frame at 0.
	 */
	public void addItem(Item i){
		items.add(i);
		switch(i){
			case DIAMANT:
				int f = sprites().byName("DIAMOND").getCountFrames();
				itemFrame = f > 0 ? new Random().nextInt(f) : 0;
				break;
			default:
				itemFrame = 0;
				break;
		}
	}
	
	
	/**
	 * Resets the tile animation and notifies the owner when one is set, since a replaced tile must
	 * not keep the old type's frame.
	 */
	public void setType(TypeFloor t){
		type = t;
		frame = 0;
		if (owner != null) owner.tileChanged();
	}
	
	
	/**
	 * Returns null for types not listed, such as WALL or POL_LED. EXIT asks the sprite idSprite
	 * for its frame at the current tick.
	 */
	public Integer getFrameLow(int idSprite){  
		Integer fr = null;
		switch(type){
		case DOOR_BLACK:
		case DOOR_RED:
		case DOOR_GREEN:
		case DOOR_BLUE:
		case DOOR_YELLOW:
		case E_UP:
		case E_LEFT:
		case E_RIGHT:
		case E_DOWN:
		case POL:
		case STENA_GLASS:
			fr = frame;
			break;
		case EXIT:
			fr = sprites().byId(idSprite).getCurrentFrame(tick);
			break;
		}
		return fr;
	}

	/** Whether this tile renders the ice overlay (POL_LED) over the floor. */
	public boolean hasIceOverlay() {
		return type == TypeFloor.POL_LED;
	}

	/**
	 * Returns null when the top item has no frame here, for example KEY_GREEN. MONEY always uses
	 * frame 0.
	 */
	public Integer getFrameMedium(){
		switch(getLastItem()){
			case DIAMANT:
				return itemFrame;				
			case SEPULKA:
				return itemFrame;
			case KEY_RED:
				return itemFrame;
			case MONEY:
				return 0;
			case BOWLBALL:
				return itemFrame;
			case HOUR_GLASS:
				return itemFrame;
			case MAGNET:
				return itemFrame;
		}
		return null;
	}
	
	/**
	 * -1 means no tile sprite: WALL, POL_LED, and POL while frame is 0. EXIT returns the open
	 * sprite only when levelDone is true. Unlisted types fall back to sprite 4.
	 */
	public int getSpriteLow(boolean levelDone){ 
		switch(type) {
		case DOOR_BLACK:				
			return doorHorizontal ? DOOR_BLACK_H : DOOR_BLACK_V;
		case DOOR_RED:
			return doorHorizontal ? DOOR_RED_H : DOOR_RED_V;
		case DOOR_GREEN:
			return doorHorizontal ? DOOR_GREEN_H : DOOR_GREEN_V;
		case DOOR_BLUE:
			return doorHorizontal ? DOOR_BLUE_H : DOOR_BLUE_V;
		case DOOR_YELLOW:				
			return doorHorizontal ? DOOR_YELLOW_H : DOOR_YELLOW_V;		
		case E_UP:
		case E_LEFT:
		case E_RIGHT:
		case E_DOWN:
			return owner.skinTiles().elevators().of(type);				
		case EXIT:
			return levelDone ? 2117 : sprites().byName("PORTAL_CLOSED").getId();
		case WALL:		
			return -1;
		case STENA_GLASS:
			return sprites().byName("CRACK").getId();
		case STENA:
			return owner.skinTiles().wall();
		case BLACK:
			return 18;
		case POL:	
			if(frame>0) return owner.skinTiles().floor();				
			return -1;
		case STENA_FIRE:
			return 41;
		case BUTTON:
			return owner.skinTiles().button();   
		case POL_LED:
		   return -1;
		default:
			return 4;
		}				
	}
	
	
	
	/**
	 * Only STENA_GLASS can be pushed, and it turns into POL. Other types stay unchanged and return
	 * false.
	 */
	public boolean push(){
		if(type != TypeFloor.STENA_GLASS) return false;
		setType(TypeFloor.POL);
		return true;		
	}
	
	/**
	 * The four wall types become POL and return true. Every other type is left alone and returns
	 * false.
	 */
	public boolean blow(){
		switch(type){
		case STENA_GLASS:
		case STENA_FIRE:
		case STENA:
		case WALL:
			break;
		default:
			return false;
		}
		
		setType(TypeFloor.POL);
		return true;		
	}

	
	/**
	 * Returns -1 for NOITEM and for any item not listed.
	 */
	public int getSpriteMedium(boolean levelDone){
		int out = -1; 
		switch(getLastItem()){
			case DIAMANT:
				out = 55;
				break;
			case SEPULKA:
				out = 210;
				break;
			case KEY_RED:
				out = 11;
				break;
			case MONEY:
				out = 50; 
				break;
			case BOWLBALL:
				out = 202; 
				break;
			case HOUR_GLASS:
				out = sprites().byName("HOURGLASS").getId(); 
				break;
			case MAGNET: 
				out = 205;
				break;
			case KEY_GREEN:
				out = 12; 
				break;
			case KEY_BLUE:
				out = 13;
				break;
			case KEY_YELLOW:
				out = 14;
				break;
			case DIABALL:
				out = 207; 
				break;
			case BOMB:
				out = spriteBomb; 
				break;
			case RUNNER:
				out = 203;
				break;
			case SHIELD:
				out = 204; 
				break;
		}
		
		return out;			
	}
	
	// Alpha used when drawing the floor bonus sprite: the timed bonuses (hourglass, magnet)
	// fade out during their final 3 seconds.
	public float getItemAlpha() {
		switch (getLastItem()) {
		case HOUR_GLASS:
		case MAGNET:
			return owner.clock().bonusAlpha();
		default:
			return 1.0f;
		}
	}
	
	/**
	 * A wrong key on a coloured door leaves doorOpen as it was. DOOR_BLACK and non-door types take
	 * the default branch and clear it. Example: DOOR_RED with KEY_GREEN returns the previous
	 * doorOpen value.
	 */
	public boolean open(Item key){
		switch(type) {
		case DOOR_RED:
			if (key == Item.KEY_RED ) doorOpen = true;
			break;
		case DOOR_GREEN:
			if (key == Item.KEY_GREEN ) doorOpen = true;
			break;
		case DOOR_BLUE:
			if (key == Item.KEY_BLUE ) doorOpen = true;
			break;
		case DOOR_YELLOW:
			if (key == Item.KEY_YELLOW ) doorOpen = true;
			break;
		default:
			doorOpen = false;
		}
		return doorOpen;
	}
	
	
	/**
	 * Doors stop at their last frame: with doorFrames 11, frame goes 0..10 and stays there.
	 * Elevators wrap from 7 to 0. EXIT advances its tick through the done sprite returned by
	 * getSpriteLow(true).
	 */
	public void roll(boolean levelDone){ 
		switch(type) {
			case DOOR_BLACK:
			case DOOR_RED:
			case DOOR_GREEN:
			case DOOR_BLUE:
			case DOOR_YELLOW:	
				if(doorOpen && frame < doorFrames-1) frame++;
				break;
			case E_UP:
			case E_LEFT:
			case E_RIGHT:	
			case E_DOWN:
				frame++; 
				frame %= Floor.elevatorFrames;
				break;
			case EXIT:	
				if(levelDone) {
					Sprite s = sprites().byId(getSpriteLow(levelDone));						
					tick = s.nextTick(tick);
				}			
		}
	
		delayItem++;
		delayItem %= itemFrameDelay;
		// With itemFrameDelay 6, the top item moves one frame every sixth roll, wrapping at its
		// sprite's frame count. MONEY and unlisted items do not animate.
		if(delayItem == 0) { 
			switch(getLastItem()){
				case DIAMANT:
					itemFrame++;
					itemFrame %= sprites().byName("DIAMOND").getCountFrames();
					break;
				case SEPULKA:
					itemFrame++;
					itemFrame %= sprites().byName("SEPULKA").getCountFrames();
					break;
				case KEY_RED:
					itemFrame++;
					itemFrame %= sprites().byName("KEY_RED").getCountFrames();
					break;
				case MONEY:
					break;
				case BOWLBALL:
					itemFrame++;
					itemFrame %= sprites().byName("BOWLBALL").getCountFrames();
					break;
				case HOUR_GLASS:
					itemFrame++;
					itemFrame %= sprites().byName("HOURGLASS").getCountFrames();
					break;
				case MAGNET:
					itemFrame++;
					itemFrame %= sprites().byName("MAGNET").getCountFrames();
					break;
			}
		}
	}
	

	// Whether the tile can be walked on.
	public boolean test(){ 
		boolean out = false;
		switch(type) {
		case E_UP:
		case E_LEFT:
		case E_RIGHT:	
		case E_DOWN:
		case POL_LED:
		case POL:
		case BUTTON:
			out = true;
			break;
		case DOOR_BLACK:
		case DOOR_RED:
		case DOOR_GREEN:
		case DOOR_BLUE:
		case DOOR_YELLOW:		
			out = doorOpen || owner.isSkipDoors();
			break;			
		case EXIT:
			out = true;
			break;			
		default: 
			break;
		}
		return out;
	}
	
	public void setIndex(int index) {
		this.index = index;	
	}
	
	public int getIndex() {
		return this.index;		
	}
	
	public int getX(){
		return x;
	}
	
	public int getY(){
		return y;
	}
	

}
