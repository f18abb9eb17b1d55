/*
 * Loads a binary sprite-sheet resource into parallel arrays and draws its entries with rotation,
 * flipping and anchoring. load fills three typed tables (images, frames, groups), plus an entries
 * table that maps each entry number, in file order, to its type and its slot in the matching
 * table. A frame is a rectangle cut from an image by clipping, and a group is a list of entries
 * with offsets and per-item flags that is drawn by recursion. drawFrame, and drawEntry through it,
 * replace the caller's clip, while drawFrameClipped and drawGroup intersect with it and
 * drawFrameClipped restores it afterwards. The static helpers decode the file's unsigned
 * little-endian fields.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSheet {

	/**
	 * One row per entry in file order: element 0 is the type tag (0 image, 2 frame, 4 group) and
	 * element 1 is the index into images, frames or groups.
	 */
	protected short[][] entries;
	protected Image[] images;
	/**
	 * Per frame, elements 0-1 are the anchor point, 2 selects the source image, 3-4 are the
	 * rectangle's origin in that image and 5-6 its width and height.
	 */
	protected short[][] frames;
	/**
	 * Per frame, the low 9 bits hold a rotation in degrees and higher bits hold flip flags that
	 * drawFrame combines with the caller's rotation.
	 */
	protected int[] flags;
	/**
	 * Number of subentries in each group; it bounds the loops over groups and groupFlags.
	 */
	protected short[] counts;
	/**
	 * Per group and subentry: the entry index drawn, then the x and y offsets from the group's
	 * position.
	 */
	protected short[][][] groups;
	protected int[][] groupFlags;


	/**
	 * Any exception from opening, loading or closing is swallowed, so a missing resource leaves
	 * the fields null or partly filled.
	 */
	protected SpriteSheet(String name) {

		try {
			InputStream stream=getClass().getResourceAsStream(name);
			this.load(stream);
			stream.close();
		}
		catch (Exception ignored) { }
	}


	/**
	 * The tag loop stops at end of stream or after a failed read; a failed read breaks only out of
	 * the switch, so entriesCount still advances before the loop sees success is false.
	 */
	protected void load(InputStream stream) {

		boolean success=true;
		int imagesCount=0, framesCount=0, groupsCount=0;
		int entriesCount=0, imageIndex=0, frameIndex=0, groupIndex=0;
		byte[] buffer=new byte[17];
		byte[] temp;
		int i, j, k=0;
		// Only 1 and 2 are handled by the decoding switches below.
		int bytesPerCoord=1;

		try {

			// Skips the header.
			stream.skip(8);

			// Reads the first few bytes.
			if(SpriteSheet.readFully(stream, buffer, 9)!=-1) {

				// Gets the number of bytes used by each coordinate.
				bytesPerCoord=(buffer[0]/8);

				// Creates the lists.
				this.images=new Image[imagesCount=(int)SpriteSheet.littleEndianLong(buffer[1], buffer[2], (byte)0, (byte)0)];
				// Each frame row is sized 8, though only elements 0-6 are filled below.
				this.frames=new short[framesCount=(int)SpriteSheet.littleEndianLong(buffer[3], buffer[4], (byte)0, (byte)0)][8];
				this.flags=new int[framesCount];
				this.groups=new short[groupsCount=(int)SpriteSheet.littleEndianLong(buffer[5], buffer[6], (byte)0, (byte)0)][][];
				this.counts=new short[groupsCount];
				this.groupFlags=new int[groupsCount][];
				// Sized for every entry of all three kinds, as counted in the header.
				this.entries=new short[(imagesCount+framesCount+groupsCount)][2];

				// Prepares the rest of the work.
				entriesCount=0;
			}
			else success=false;

			// Reads data for each entry.
			while(success&&stream.read(buffer, 0, 1)!=-1) {

				// A tag other than 0, 2 or 4 reads nothing more, but still takes an entry number
				// whose row stays {0, 0}.
				switch(buffer[0]) {

					// Image entry.
					case 0:

						// Reads the content size.
						if(SpriteSheet.readFully(stream, buffer, 4)==-1) {
							success=false;
							break;
						}

						// Reads the content itself.
						temp=new byte[(int)littleEndianLong(buffer[0], buffer[1], buffer[2], buffer[3])];
						if(SpriteSheet.readFully(stream, temp, temp.length)==-1) {
							success=false;
							break;
						}

						// Adds the entry to the list.
						this.entries[entriesCount][0]=0;
						this.entries[entriesCount][1]=(short)imageIndex;
						// imageIndex and entriesCount advance separately, so the same image can
						// have different numbers in images and in entries.
						this.images[imageIndex++]=Image.createImage(temp, 0, temp.length);

						temp=null;
						System.gc();
						break;

					// Frame entry.
					case 2:

						// Reads the content.
						temp=new byte[(2+bytesPerCoord*7)];
						if(SpriteSheet.readFully(stream, temp, temp.length)==-1) {
							success=false;
							break;
						}

						// Adds the entry to the list.
						switch(bytesPerCoord) {

							// Coordinates in bytes.
							case 1:
								// The anchor pair is read signed, so it may lie left of or above
								// the frame; the remaining five values are read unsigned.
								for(j=0, k=0; j<2; ++j)
									this.frames[frameIndex][j]=temp[k++];
								for(; j<7; ++j)
									this.frames[frameIndex][j]=(short)SpriteSheet.unsignedByte(temp[k++]);
								break;

							// Coordinates in shorts.
							case 2:
								for(j=0, k=0; j<7; ++j, k+=2)
									this.frames[frameIndex][j]=(short)SpriteSheet.littleEndianLong(temp[k], temp[k+1], (byte)0, (byte)0);
								break;
						}
						// k now points just past the coordinates (7 in byte mode, 14 in short
						// mode), where the two flag bytes sit.
						this.flags[frameIndex]=(int)SpriteSheet.littleEndianLong(temp[k], temp[k+1], (byte)0, (byte)0);
						// The two sentinel values are replaced by the single flag bits that
						// drawFrame tests.
						if(this.flags[frameIndex]==65535)
							this.flags[frameIndex]=8192;  // Horizontal reflection.
						else if(this.flags[frameIndex]==65534)
							this.flags[frameIndex]=16384;  // Vertical reflection.
						this.entries[entriesCount][0]=2;
						this.entries[entriesCount][1]=(short)(frameIndex++);

						temp=null;
						System.gc();
						break;

					// Group entry.
					case 4:

						// Reads the number of subentries.
						temp=new byte[1];
						if(stream.read(temp)==-1) {
							success=false;
							break;
						}

						// Creates the list of subentries.
						this.counts[groupIndex]=(short)SpriteSheet.unsignedByte(temp[0]);
						// Each subentry gets a row of 4 shorts, of which elements 0-2 are filled
						// below.
						this.groups[groupIndex]=new short[this.counts[groupIndex]][4];
						this.groupFlags[groupIndex]=new int[this.counts[groupIndex]];

						temp=null;
						System.gc();

						// Reads the content.
						temp=new byte[(2+bytesPerCoord*3)*this.counts[groupIndex]];
						if(SpriteSheet.readFully(stream, temp, temp.length)==-1) {
							success=false;
							break;
						}

						// Adds the entry to the list.
						switch(bytesPerCoord) {

							// Coordinates in bytes.
							case 1:
								for(i=0, j=0; j<this.counts[groupIndex]; ++j) {
									// In byte mode the entry index is unsigned (0-255), while the
									// x and y offsets are signed bytes.
									this.groups[groupIndex][j][0]=(short)SpriteSheet.unsignedByte(temp[i++]);
									for(k=1; k<3; ++k)
										this.groups[groupIndex][j][k]=temp[i++];
									this.groupFlags[groupIndex][j]=(int)SpriteSheet.littleEndianLong(temp[i], temp[i+1], (byte)0, (byte)0);
									if(this.groupFlags[groupIndex][j]==65535)
										this.groupFlags[groupIndex][j]=8192;  // Horizontal reflection.
									else if(this.groupFlags[groupIndex][j]==65534)
										this.groupFlags[groupIndex][j]=16384;  // Vertical reflection.
									i+=2;
								}
								break;

							// Coordinates in shorts.
							case 2:
								for(i=0, j=0; j<this.counts[groupIndex]; ++j) {
									for(k=0; k<3; ++k, i+=2)
										this.groups[groupIndex][j][k]=(short)SpriteSheet.littleEndianLong(temp[i], temp[i+1], (byte)0, (byte)0);
									this.groupFlags[groupIndex][j]=(int)SpriteSheet.littleEndianLong(temp[i], temp[i+1], (byte)0, (byte)0);
									if(this.groupFlags[groupIndex][j]==65535)
										this.groupFlags[groupIndex][j]=8192;  // Horizontal reflection.
									else if(this.groupFlags[groupIndex][j]==65534)
										this.groupFlags[groupIndex][j]=16384;  // Vertical reflection.
									i+=2;
								}
								break;

						}

						this.entries[entriesCount][0]=4;
						this.entries[entriesCount][1]=(short)(groupIndex++);

						temp=null;
						System.gc();
						break;

				}

				// Entry numbers are assigned in file order, so entry N is the Nth tagged record in
				// the file.
				++entriesCount;
			}

		}
		catch (Exception ignored) { }
	}


	public int drawFrame(Graphics graphics, int frameIndex, int x, int y, int anchor, int rotation) {

		int normalizedRot, newRot, frameAnchorX, frameAnchorY, width, height, drawFrameX, drawFrameY;
		int newWidth, newHeight, drawImageX, drawImageY, imageWidth, imageHeight;
		boolean horzFlip, vertFlip;

		// Sums the virtual and the internal rotations and flipmodes.
		normalizedRot=((rotation&511)+(this.flags[frameIndex]&511))%360;
		newRot=normalizedRot;
		horzFlip=(rotation&16384)!=(this.flags[frameIndex]&16384);
		vertFlip=(rotation&8192)!=(this.flags[frameIndex]&8192);

		// Changes the values for the new rotation and flipmodes.
		width=this.frames[frameIndex][5];
		height=this.frames[frameIndex][6];
		imageWidth=this.entryWidth(this.frames[frameIndex][2]);
		imageHeight=this.entryHeight(this.frames[frameIndex][2]);
		// Any angle other than 90, 180 or 270 takes the default layout.
		switch(normalizedRot) {
			case 90:
				drawImageX=this.frames[frameIndex][4];
				// At 90 degrees the source rectangle is located in the rotated image, so for a
				// 32-wide image with a frame at x=4 and width 8, drawImageY is 32-4-8=20.
				drawImageY=imageWidth-this.frames[frameIndex][3]-width;
				frameAnchorX=this.frames[frameIndex][1];
				frameAnchorY=width-this.frames[frameIndex][0]-1;
				// Frame and image dimensions are swapped here, after the source offset has been
				// computed from the unrotated width.
				newWidth=height;
				newHeight=width;
				width=newWidth;
				height=newHeight;
				newWidth=imageWidth;
				newHeight=imageHeight;
				imageWidth=newHeight;
				imageHeight=newWidth;
				break;
			case 180:
				drawImageX=imageWidth-this.frames[frameIndex][3]-width;
				drawImageY=imageHeight-this.frames[frameIndex][4]-height;
				frameAnchorX=width-this.frames[frameIndex][0]-1;
				frameAnchorY=height-this.frames[frameIndex][1]-1;
				break;
			case 270:
				drawImageX=imageHeight-this.frames[frameIndex][4]-height;
				drawImageY=this.frames[frameIndex][3];
				frameAnchorX=height-this.frames[frameIndex][1]-1;
				frameAnchorY=this.frames[frameIndex][0];
				newWidth=height;
				newHeight=width;
				width=newWidth;
				height=newHeight;
				newWidth=imageWidth;
				newHeight=imageHeight;
				imageWidth=newHeight;
				imageHeight=newWidth;
				break;
			default:
				drawImageX=this.frames[frameIndex][3];
				drawImageY=this.frames[frameIndex][4];
				frameAnchorX=this.frames[frameIndex][0];
				frameAnchorY=this.frames[frameIndex][1];
		}
		// A flip mirrors the source offset and the anchor point inside the rotated frame.
		if(horzFlip) {
			newRot|=16384;
			drawImageY=imageHeight-drawImageY-height;
			frameAnchorY=height-frameAnchorY-1;
		}
		if(vertFlip) {
			newRot|=8192;
			drawImageX=imageWidth-drawImageX-width;
			frameAnchorX=width-frameAnchorX-1;
		}

		// Calculates the real position.
		if((anchor&Graphics.LEFT)!=0)
			drawFrameX=x;
		else if((anchor&Graphics.RIGHT)!=0)
			drawFrameX=x-width+1;
		else if((anchor&Graphics.HCENTER)!=0)
			drawFrameX=x-(width-1)/2;
		else
			drawFrameX=x-frameAnchorX;
		if((anchor&Graphics.TOP)!=0)
			drawFrameY=y;
		else if((anchor&Graphics.BOTTOM)!=0)
			drawFrameY=y-height+1;
		else if((anchor&Graphics.VCENTER)!=0)
			drawFrameY=y-(height-1)/2;
		else
			drawFrameY=y-frameAnchorY;

		// Draws the image with the correct settings.
		graphics.setClip(drawFrameX, drawFrameY, width, height);
		DirectUtils.getDirectGraphics(graphics).drawImage(this.images[this.frames[frameIndex][2]], drawFrameX-drawImageX, drawFrameY-drawImageY, Graphics.TOP|Graphics.LEFT, newRot);

		// Returns the drawn width after rotation, such as 16 for an 8x16 frame turned 90 degrees.
		return width;
	}


	public int drawFrameClipped(Graphics graphics, int frameIndex, int x, int y, int anchor, int rotation) {

		int xAux, yAux, width, height;
		int normalizedRot, newRot, frameAnchorX, frameAnchorY, drawFrameWidth, drawFrameHeight, drawFrameX, drawFrameY;
		int newWidth, newHeight, drawImageX, drawImageY, imageWidth, imageHeight;
		boolean horzFlip, vertFlip;

		// Gets the current clipping area.
		xAux=graphics.getClipX();
		yAux=graphics.getClipY();
		width=graphics.getClipWidth();
		height=graphics.getClipHeight();

		// Sums the virtual and the internal rotations and flipmodes.
		normalizedRot=((rotation&511)+(this.flags[frameIndex]&511))%360;
		newRot=normalizedRot;
		horzFlip=(rotation&16384)!=(this.flags[frameIndex]&16384);
		vertFlip=(rotation&8192)!=(this.flags[frameIndex]&8192);

		// Changes the values for the new rotation and flipmodes.
		drawFrameWidth=this.frames[frameIndex][5];
		drawFrameHeight=this.frames[frameIndex][6];
		imageWidth=this.entryWidth(this.frames[frameIndex][2]);
		imageHeight=this.entryHeight(this.frames[frameIndex][2]);
		switch(normalizedRot) {
			case 90:
				drawImageX=this.frames[frameIndex][4];
				drawImageY=imageWidth-this.frames[frameIndex][3]-drawFrameWidth;
				frameAnchorX=this.frames[frameIndex][1];
				frameAnchorY=drawFrameWidth-this.frames[frameIndex][0]-1;
				newWidth=drawFrameWidth;
				newHeight=drawFrameHeight;
				drawFrameWidth=newHeight;
				drawFrameHeight=newWidth;
				newWidth=imageWidth;
				newHeight=imageHeight;
				imageWidth=newHeight;
				imageHeight=newWidth;
				break;
			case 180:
				drawImageX=imageWidth-this.frames[frameIndex][3]-drawFrameWidth;
				drawImageY=imageHeight-this.frames[frameIndex][4]-drawFrameHeight;
				frameAnchorX=drawFrameWidth-this.frames[frameIndex][0]-1;
				frameAnchorY=drawFrameHeight-this.frames[frameIndex][1]-1;
				break;
			case 270:
				drawImageX=imageHeight-this.frames[frameIndex][4]-drawFrameHeight;
				drawImageY=this.frames[frameIndex][3];
				frameAnchorX=drawFrameHeight-this.frames[frameIndex][1]-1;
				frameAnchorY=this.frames[frameIndex][0];
				newWidth=drawFrameWidth;
				newHeight=drawFrameHeight;
				drawFrameWidth=newHeight;
				drawFrameHeight=newWidth;
				newWidth=imageWidth;
				newHeight=imageHeight;
				imageWidth=newHeight;
				imageHeight=newWidth;
				break;
			default:
				drawImageX=this.frames[frameIndex][3];
				drawImageY=this.frames[frameIndex][4];
				frameAnchorX=this.frames[frameIndex][0];
				frameAnchorY=this.frames[frameIndex][1];
		}
		if(horzFlip) {
			newRot|=16384;
			drawImageY=imageHeight-drawImageY-drawFrameHeight;
			frameAnchorY=drawFrameHeight-frameAnchorY-1;
		}
		if(vertFlip) {
			newRot|=8192;
			drawImageX=imageWidth-drawImageX-drawFrameWidth;
			frameAnchorX=drawFrameWidth-frameAnchorX-1;
		}

		// Calculates the real position.
		if((anchor&Graphics.LEFT)!=0)
			drawFrameX=x;
		else if((anchor&Graphics.RIGHT)!=0)
			drawFrameX=x-drawFrameWidth+1;
		else if((anchor&Graphics.HCENTER)!=0)
			drawFrameX=x-(drawFrameWidth-1)/2;
		else
			drawFrameX=x-frameAnchorX;
		if((anchor&Graphics.TOP)!=0)
			drawFrameY=y;
		else if((anchor&Graphics.BOTTOM)!=0)
			drawFrameY=y-drawFrameHeight+1;
		else if((anchor&Graphics.VCENTER)!=0)
			drawFrameY=y-(drawFrameHeight-1)/2;
		else
			drawFrameY=y-frameAnchorY;

		// Draws the image with the correct settings.
		graphics.clipRect(drawFrameX, drawFrameY, drawFrameWidth, drawFrameHeight);
		DirectUtils.getDirectGraphics(graphics).drawImage(this.images[this.frames[frameIndex][2]], drawFrameX-drawImageX, drawFrameY-drawImageY, Graphics.TOP|Graphics.LEFT, newRot);

		// Prepares the clipping area for the next call.
		graphics.setClip(xAux, yAux, width, height);

		return drawFrameWidth;
	}

	
	public int drawEntry(Graphics graphics, int entryIndex, int x, int y, int anchor, int rotation) {

		int i;

		switch(this.entries[entryIndex][0]) {
			// Image entries draw nothing here and return 0.
			case 0:
			break;
			case 2:
				return this.drawFrame(graphics, this.entries[entryIndex][1], x, y, anchor, rotation);
			// Groups return 0 rather than a width.
			case 4:
				// Draws the entries, changing the relative position of each one.
				short currentCount=this.counts[this.entries[entryIndex][1]];
				// Only the rotation and flip parts of the caller's value are kept, to combine with
				// each subentry's own flags.
				int nr=rotation&511, nhm=rotation&16384, nvm=rotation&8192, subFlags, sumRot;
				for(i=0; i<currentCount; ++i) {
					subFlags=this.groupFlags[this.entries[entryIndex][1]][i];
					sumRot=((subFlags&511)+nr)%360;
					if((subFlags&16384)!=nhm)
						sumRot=sumRot|16384;
					if((subFlags&8192)!=nvm)
						sumRot=sumRot|8192;
					// Subentries are drawn with anchor 0, so each is positioned by its own anchor
					// point at the group offset, whatever anchor the group was given.
					this.drawEntry(graphics, (int)this.groups[this.entries[entryIndex][1]][i][0], x+(int)this.groups[this.entries[entryIndex][1]][i][1], y+(int)this.groups[this.entries[entryIndex][1]][i][2], 0, sumRot);
				}
			break;
		}
		
		return 0;
	}


	public int drawEntryDefault(Graphics graphics, int entryIndex, int x, int y, int anchor) {
		return this.drawEntry(graphics, entryIndex, x, y, anchor, 0);
	}


	public int drawGroup(Graphics graphics, int entryIndex, int x, int y, int anchor, int segments) {

		int i;
		short currentCount;

		switch(this.entries[entryIndex][0]) {
			case 0:
			case 1:
			break;
			case 2:
				// Frames go through drawFrameClipped with rotation 0, so they stay inside the
				// caller's clip.
				return this.drawFrameClipped(graphics, this.entries[entryIndex][1], x, y, anchor, 0);
			case 4:
			currentCount=this.counts[this.entries[entryIndex][1]];
			for(i=0; i<currentCount; ++i)
				this.drawGroupDefault(graphics, (int)this.groups[this.entries[entryIndex][1]][i][0], x+(int)this.groups[this.entries[entryIndex][1]][i][1], y+(int)this.groups[this.entries[entryIndex][1]][i][2], anchor);
			break;
		}
		
		return 0;
	}


	public int drawGroupDefault(Graphics graphics, int entryIndex, int x, int y, int anchor) {
		return this.drawGroup(graphics, entryIndex, x, y, anchor, 0);
	}
	

	public int entryWidth(int entryIndex) {

		// Groups and unknown types report 0.
		switch(this.entries[entryIndex][0]) {
			case 0:
				return this.images[this.entries[entryIndex][1]].getWidth();
			case 2:
				// The frame's own rotation of 90 or 270 swaps the stored width and height.
				switch(this.flags[this.entries[entryIndex][1]]&511) {
					case 90:
					case 270:
						return this.frames[this.entries[entryIndex][1]][6];
					default:
						return this.frames[this.entries[entryIndex][1]][5];
				}
		}
		return 0;
	}

	
	public int entryHeight(int entryIndex) {

		// Mirrors entryWidth, with width and height swapped.
		switch(this.entries[entryIndex][0]) {
			case 0:
				return this.images[this.entries[entryIndex][1]].getHeight();
			case 2:
				switch(this.flags[this.entries[entryIndex][1]]&511) {
					case 90:
					case 270:
						return this.frames[this.entries[entryIndex][1]][5];
					default:
						return this.frames[this.entries[entryIndex][1]][6];
				}
		}
		return 0;
	}

	
	// Reads length bytes, as many times as the stream needs; -1 if it ends before the first byte.
	protected static int readFully(InputStream stream, byte[] buffer, int length) throws IOException {
		int count=0, read=0;
		// stream.read may return fewer bytes than asked, so the loop keeps reading until length is
		// reached or the stream ends.
		while(count<length&&(read=stream.read(buffer, count, length-count))!=-1)
			count+=read;
		// A partly filled buffer returns its byte count; callers test only for -1.
		return (count==0&&read==-1)?-1:count;
	}


	protected static int unsignedByte(byte value) {
		// Maps Java's signed byte onto 0-255, so -1 becomes 255.
		return (value<0)?256+value:value;
	}


	protected static long littleEndianLong(byte b1, byte b2, byte b3, byte b4) {
		// b1 is the lowest byte, so bytes 0x34, 0x12, 0, 0 give 0x1234 (4660).
		return ((SpriteSheet.unsignedByte(b1))|((SpriteSheet.unsignedByte(b2))|((SpriteSheet.unsignedByte(b3))|((SpriteSheet.unsignedByte(b4))<<8))<<8)<<8);
	}


}
