/*
 * Builds a three-level pop-up menu from global id tables and draws it as cascading panels that
 * rise from the soft key bar, one panel per opened level. buildMenu fills a tree of MenuNode items
 * under root. enter and back move current through that tree, while history stacks the index chosen
 * at each opened level and selectedIndex tracks the row on the current level. computeWidths sizes
 * the current level and the left shifts that keep deeper panels on screen, and drawMenuLevel
 * recurses down the open path using those arrays. Navigation and drawing do nothing until
 * setActive(true), which also restarts at root.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuTree {
	private ItemGroup root;
	private int selectedIndex;
	/**
	 * Index chosen at each opened level, outermost first; its size is the depth of current.
	 */
	private Vector history;
	private ItemGroup current;
	private boolean active;
	private MenuListener listener;
	private Font font;
	private int fontHeight;
	/**
	 * Widest row per depth, one slot for each of the three levels buildMenu creates; a slot is
	 * only rewritten when that depth becomes the current one.
	 */
	private int[] levelWidths=new int[3];
	/**
	 * Left shift per depth, recomputed by computeWidths; each entry stays zero until the open
	 * panels overflow the screen width.
	 */
	private int[] levelOffsets;
	/**
	 * Pixels by which each child panel overlaps the right edge of its parent.
	 */
	private int levelGap=12;
	private int itemPadding=10;
	private Image[] cachedIcons = new Image[3];
	/**
	 * Menu frame image, built on the first draw and reused afterwards.
	 */
	private Image background;

	public MenuTree(String rootTitle){
			root=new ItemGroup(rootTitle);
			current=root;
			history=new Vector();
			selectedIndex=0;
			active=false;
	}
	
	/**
	 * Rebuilds the whole tree and leaves the menu inactive; nodes lists entries of the Globals
	 * menu tables and fontSize indexes Skin.fonts. For each table entry the absolute value is the
	 * text index, and a negative sign sets multiSelect on that node's own item group, so -7 gives
	 * text 7 with multiSelect true. A node is toggleable when its id appears in Globals.optionIds.
	 */
	public final void buildMenu(byte nodes[],int fontSize){
		if(listener!=null)listener.onMenuEvent("remove all",null);
		root.getNodes().removeAllElements();
		active=false;
		font=Skin.fonts[fontSize];
		fontHeight=Skin.fontHeights[fontSize];
		
		for(int i=0;i<nodes.length;i++){
			int index=Math.abs(Globals.menuTopIds[nodes[i]]),j=0,k;
			boolean toggelable=containsId(index);
			boolean expanded=(Globals.menuTopIds[nodes[i]]<0?true:false);
			MenuNode node=new MenuNode(index,null,toggelable,root);
			ItemGroup subGroup=node.getItems();
			subGroup.multiSelect=expanded;
			
			for(j=0;j<Globals.menuSubIds[nodes[i]].length;j++){
				index=Math.abs(Globals.menuSubIds[nodes[i]][j]);
				toggelable=containsId(index);
				expanded=(Globals.menuSubIds[nodes[i]][j]<0?true:false);
				MenuNode child=new MenuNode(index,null,toggelable, root);
				child.setChild(subGroup);
				ItemGroup leafGroup=child.getItems();
				leafGroup.multiSelect=expanded;
				// Leaf ids are read for their absolute value only; their sign sets nothing.
				for(k=0;k<Globals.menuLeafIds[nodes[i]][j].length;k++){
					index=Math.abs(Globals.menuLeafIds[nodes[i]][j][k]);
					toggelable=containsId(index);
					// Leaves pass subGroup as the last constructor argument, where the upper two
					// levels pass root.
					MenuNode leaf=new MenuNode(index,null,toggelable, subGroup);
					leaf.setChild(leafGroup);
					// Each node takes its checked state from Globals.optionStates before it is
					// added to its group.
					MenuTree.syncState(leaf);
					leafGroup.addItem(leaf);
				}
				MenuTree.syncState(child);
				subGroup.addItem(child);
			}
			MenuTree.syncState(node);
			root.addItem(node);
		}
		// Navigation state from the old tree would point at removed nodes, so it restarts at the
		// top of the new one.
		history.removeAllElements();
		current=root;
		selectedIndex=0;
		System.gc();
	}
	
	/**
	 * Linear scan of Globals.optionIds; only membership is reported, so the scan order does not
	 * matter.
	 */
	private static boolean containsId(int id){
		for(int i=Globals.optionIds.length;i-->0;){
			if(id==Globals.optionIds[i])return true;
		}
		return false;
	}
	
	/**
	 * Flips the node until its mark equals the state stored for the first matching option id; a
	 * node without a matching id is left as it is.
	 */
	private static void syncState(MenuNode node){
		int index=node.getIndex();
		for(int i=0;i<Globals.optionIds.length;i++){
			if(index==Globals.optionIds[i]){
				while(Globals.optionStates[i] != node.isToggled()) node.toggle();
				break;
			}
		}
	}

	/**
	 * Draws the open path of panels in the menu font, then restores the caller's font. The row
	 * height handed down is itemHeight plus the font height, with a negative itemHeight clamped to
	 * 0: itemHeight 6 and fontHeight 14 give 20-pixel rows.
	 */
	public final void paint(Graphics g,int dx,int dy,int itemHeight,int contentHeight){
		int startY=dy-root.size()*itemHeight;
		Font originalFont=g.getFont();
		g.setFont(font);
		if(itemHeight<0)itemHeight=0;
		
		drawMenuLevel(g,0,startY,itemHeight+fontHeight,root,0);
		
		g.setFont(originalFont);
	}
	
	/**
	 * With tile set, covers the screen above the soft key bar with 16-pixel cells, adding one
	 * extra cell each way for remainders. Then draws the frame image as a nine-patch with 2-pixel
	 * borders over the box lx, ly, w, h.
	 */
	private void drawBackground(int lx,int ly,int w,int h,Graphics g,boolean tile){
		
		if(tile)Painter.tile(g,Skin.backgroundTile,0,0,Globals.screenHeight/16+1,Globals.screenWidth/16+1,16,16,0,0,Globals.screenWidth,Globals.screenHeight-Skin.softKeyBar.getHeight());

		// The frame copy keeps its alpha channel and is cached in background.
		if(background==null)
		background=Image.createRGBImage(Skin.menuFrame.getPixels(),Skin.menuFrame.getWidth(),Skin.menuFrame.getHeight(),true);
		Painter.drawNinePatch(background,2,2,2,2,lx,ly,w,h,g);
	}	
	
	/**
	 * Draws one panel and recurses into the group of its highlighted row, stopping once level
	 * passes the open depth. The highlighted row is selectedIndex on the current level and the
	 * index saved in history on each parent level. Level 0 is anchored so its bottom sits on the
	 * soft key bar; deeper levels start at the dy their parent computed.
	 */
	private void drawMenuLevel(Graphics g,int dx,int dy,int itemHeight,ItemGroup items ,int level){
		
		if(!active)return;
		if(level>history.size())return;
		Vector itemsList = items.getNodes();
		int rItem=itemsList.size();
		int width =levelWidths[level];
		// 8 pixels of frame padding on top of the rows; the rows themselves begin 5 pixels below
		// the panel top.
		int height=itemHeight*rItem+8;
		int menuTopY=Globals.screenHeight-Skin.softKeyBar.getHeight()-height;
		int startY=(level==0?menuTopY:dy);
		int startYBottom = (level==0?menuTopY+5:dy+5);
		int currentIndex=(level==history.size()?selectedIndex:((Integer)history.elementAt(level)).intValue());
		// Every level below the top adds the shift for the current depth again, so shifts
		// accumulate with depth.
		dx+=(level==0?0:levelOffsets[history.size()]);
		
		if(level==0){
			drawBackground(dx,menuTopY,width+5,height,g,true);
		}
		else{
			drawBackground(dx,startY,width+5,height,g,false);
		}

		for(int i=0;i<rItem;i++){
			int iy=i*itemHeight;
			MenuNode node = (MenuNode)itemsList.elementAt(i);
			int dx_shift = itemPadding;
			if(node.getImage() != null) {
				Image icon = node.getImage();
				// The icon is centred vertically, and the text after it moves right by the icon
				// width plus 2.
				g.drawImage(icon, dx+dx_shift, startYBottom+ iy + ((itemHeight-icon.getHeight())/2), Graphics.LEFT | Graphics.TOP);
				dx_shift += icon.getWidth() + 2;
			}
			// Rows on the open path use Skin.colors[2]; all other rows use Skin.colors[1].
			if(currentIndex==i){
				g.setColor(Skin.colors[2]);
			}else{
				g.setColor(Skin.colors[1]);
			}
			String it = Globals.menuTexts[node.getIndex()];
			
			// in this group the text from the last '[' on is drawn right-aligned
			if(items.getTitle().equals(Globals.menuTexts[31])){
				// Texts in this group need a '[' (character 91): with none, lastIndexOf gives -1
				// and substring throws.
				int l = it.lastIndexOf(91);
				String leftText = it.substring(0 ,l );
				String bracketText = it.substring(l);
				// 16|4 is the TOP|LEFT anchor.
				g.drawString(leftText,dx+dx_shift, startYBottom+ iy + ((itemHeight-fontHeight)>>1), 16|4);
				// Without an icon the bracket part ends exactly at dx + width; an icon shifts it
				// right by the icon width plus 2.
				g.drawString(bracketText,dx+dx_shift - itemPadding + width - font.stringWidth(bracketText), startYBottom + iy + ((itemHeight-fontHeight)>>1), 16|4);
			}else{
				g.drawString(it,dx+dx_shift, startYBottom + iy + ((itemHeight-fontHeight)>>1), 16|4);
			}
			if(node.hasItems()) {
				g.drawImage(Skin.arrow, dx+ width - Skin.arrow.getWidth() -2,startYBottom + iy+ ((itemHeight - Skin.arrow.getHeight())/2), 16|4);
				// The pointer marks the row whose submenu is open and is drawn just past the
				// panel's right edge, after the current depth's shift.
				if(history.size() > level && i==currentIndex) AppUtils.drawImage(Skin.pointer,dx+width + levelOffsets[history.size()] -9 -Skin.pointer.getWidth(), startYBottom +iy + ((itemHeight-Skin.pointer.getHeight())/2), g);
			}
            // Check icons sit flush with the panel's right edge.
            if(node.isToggleable()) {
            	if(node.isToggled()){
            		AppUtils.drawImage(Skin.checkIcons[1],dx+width-Skin.checkIcons[1].getWidth(), startYBottom + iy + ((itemHeight-Skin.checkIcons[1].getHeight())/2), g);
				} else {
            		AppUtils.drawImage(Skin.checkIcons[0],dx+width-Skin.checkIcons[0].getWidth(), startYBottom + iy + ((itemHeight-Skin.checkIcons[0].getHeight())/2), g);
				}   	
			}
		}
		// The child panel starts level with the highlighted row unless it would reach the soft key
		// bar; then its bottom is put on the bar. With screen 320, bar 20, startY 200, rows 20,
		// row 3 and four children: 200+60+88 = 348 ≥ 300, so startY becomes 212.
		int tempHeight = itemHeight*items.get(currentIndex).getItems().size()+8;
		if(
			(startY +  itemHeight*(currentIndex) + tempHeight >= (Globals.screenHeight - Skin.softKeyBar.getHeight()))
		)
			startY = Globals.screenHeight - Skin.softKeyBar.getHeight() - tempHeight;
		else
			startY = startY + itemHeight*(currentIndex);
		try{
			// The child starts levelGap pixels in from this panel's right edge; an exception from
			// the deeper draw is caught so the panels already drawn stay.
			drawMenuLevel(g, dx + width - levelGap, startY, itemHeight, items.get(currentIndex).getItems(), level+1);
		}catch(Exception e){};
	}
	
	/**
	 * Wraps around: from row 0 in a 4-row group the highlight goes to row 3.
	 */
	public final void moveUp(){
		if(!active)return;
		selectedIndex--;
		if(selectedIndex<0)selectedIndex=current.size()-1;
	}
	
	/**
	 * Wraps from the last row back to row 0.
	 */
	public final void moveDown(){
		if(!active)return;
		selectedIndex++;
		if(selectedIndex>=current.size())selectedIndex=0;
	}
	
	/**
	 * The listener hears about the highlighted node first, whether or not it has children; only a
	 * node with children is entered. false means a leaf or an inactive menu.
	 */
	public final boolean enter(){
		if(!active)return false;
		if(listener!=null)listener.onMenuEvent("into",current.get(selectedIndex));
		if(current.get(selectedIndex).hasItems()){
		 	current=current.get(selectedIndex).getItems();
		 	history.addElement(new Integer(selectedIndex));
		 	// Must run after current and history change, since it measures current into the slot
		 	// at the new depth.
		 	computeWidths();
			selectedIndex=0;
			return true;
		}
	 return false;
	}
	
	/**
	 * Sets levelWidths for the current depth from the widest row: text width plus the arrow or 5
	 * pixels, plus the check icon or 5 pixels, plus itemPadding. Then it refills levelOffsets for
	 * every depth up to the current one. It measures with font, so buildMenu must have run first.
	 */
	private void computeWidths(){
		int width;
		int toggleButtonWidth=Skin.checkIcons[0].getWidth();
		int arrowWidth=Skin.arrow.getWidth();
		levelWidths[history.size()]=0;
		for(int i=0;i<current.size();i++){
			MenuNode node=current.get(i);
			String title = Globals.menuTexts[node.getIndex()];
			boolean hasItems = node.hasItems();
			boolean isToggleable = node.isToggleable();
			
			width = font.stringWidth(title)+(hasItems?arrowWidth:5)+(isToggleable?toggleButtonWidth:5)+itemPadding;
			if(width>levelWidths[history.size()]) levelWidths[history.size()]=width;  
		}
		int widthSum=0;
		levelOffsets=new int[3];
		// when the open levels are wider than the screen, deeper levels get shifted left
		for(int i=0;i<=history.size();i++){
			// With a 240-pixel screen, widths 100, 120, 110 and gap 12, the sums are 100, 208,
			// 306; only depth 2 overflows, giving (240-306-6)/2 = -36, which puts level 2 72
			// pixels left.
			widthSum+=levelWidths[i]-(i==0?0:levelGap);
			if(i>0 && widthSum > Globals.screenWidth){
				// Each offset depends only on widths up to its own depth, so after back() the
				// array still holds valid shifts for the shallower depth.
				levelOffsets[i]=(Globals.screenWidth - widthSum - i*3)/i;
			}
		}
	}
	
	/**
	 * Goes to the group returned by getParent() of the highlighted node, restores the row chosen
	 * there and pops history; the listener receives the restored node. Returns false at root or
	 * when inactive.
	 */
	public final boolean back(){
		if(!active)return false;
		if(current != root){
			current=current.get(selectedIndex).getParent();
			selectedIndex=((Integer)history.lastElement()).intValue();
			history.removeElementAt(history.size()-1);
			if(listener!=null)listener.onMenuEvent("backto",current.get(selectedIndex));
			return true;
		}
		return false;
	}
	
	/**
	 * Works even while inactive; a non-toggleable node is ignored and no event is sent.
	 */
	public final void toggleMark(){
		MenuNode node = getCurrentItem();
		if(node.isToggleable()){
			node.toggle();
			if(listener != null) listener.onMenuEvent("toggle mark", node);
		}
	}
	
	public final MenuNode getCurrentItem(){return current.get(selectedIndex);}
	
	public final boolean getActive(){return active;}
	
	/**
	 * Deactivating drops cached icons and raises the global repaint flags so the screen is redrawn
	 * without the menu. Activating restarts at root with fresh level-0 widths. Either way the
	 * highlight returns to row 0.
	 */
	public final void setActive(boolean active){
		if(!active) for(int i=0; i < 3; i++) cachedIcons[i] = null;
		if(!active){
			Globals.dialogOverlay = false;
			Globals.repaintNeeded = true;
			Globals.fullRepaint = true;
		} else{
			history.removeAllElements();
			current = root;
			computeWidths();
		}
		this.active=active;
		selectedIndex=0;
	}
	
	public final void setListener(MenuListener listener){this.listener=listener;}
}
