package unnamed;

import com.iplay._3dpool3.Pool3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Loads the table scene from quad and table data, and fills triangles and quads on screen.
public final class PoolCanvas extends Canvas
implements Runnable {

	public static Pool3 pool;

	private static boolean building=false;

	public static int frame=0;

	private static short[] levelData;
        private static int[] colors;
	private static int drawMask;
	private static int vertexCount,faceCount;

	private static int[] bufferA=new int[8];
	private static int[] bufferB=new int[8];
	private static byte clipCount;

	private static int[] angleTable;

	private static short[] cushionSegments;
	private static byte ballCount;
	private static short[] pocketPositions;
	private static byte pocketCount;
	private static short centerX=0,centerY=0;

	public static int foulFlag;

	private static int[][] cameraStates;

	private static void loadScene( int mode,int color, boolean replay) {
		// A call made while a load is in progress clears the flag and returns without loading, so
		// the next call starts a fresh load.
		if( building) { building=false; return; }

		building=true;

		//Other variables
		ballCount=0; pocketCount=0;

		//Load quadrangles
		byte[] quadData=GameUtil.readBytes( "/quads.j3d", 1352);
		short[] tableData=GameUtil.readShorts( "/tables.bin", 1608);

		//Skip to the table entries of this mode
		short tablePtr=1;
		for(int n=0; n<mode; n++) {
			// Each mode block is a count followed by 5 shorts per entry, and tablePtr sits just
			// past the count. For example, a first block with 3 entries gives 1+3*5+1=17 for mode
			// 1.
			tablePtr+=tableData[tablePtr-1]*5+1;
		}

		//Read colors
		byte quadCount=quadData[0];		//quadData starts with the color count and its RGB triples, followed by the meshes
		// The first mesh starts one byte after the color triples. For example, 4 colors put it at
		// 1+12+1=14.
		int colored=1+quadCount*3+1;

		int max=0;
		colors=new int[quadCount];
		for( int q=0; q<quadCount; q++) {
			int r=quadData[1+q*3];
			int g=quadData[1+q*3+1];
			int b=quadData[1+q*3+2];
			// Java bytes are signed, so 256 is added to get 0..255.
			if( r<0) { r=256+r; }
			if( g<0) { g=256+g; }
			if( b<0) { b=256+b; }

			//Change color
			if( r<4 && b<4) {
				if( g>max) { drawMask=q; max=g; }
				r=((color>>16)&0xFF)*g>>8;
				b=(color&0xFF)*g>>8;
				// Green is overwritten last because r and b still need the original green.
				g=((color>>8)&0xFF)*g>>8;
			}
			colors[q]=0xFF000000|r<<16|g<<8|b;	
		}
		// From here on, drawMask holds the ARGB value of the brightest tinted color, which
		// fillQuad compares against.
		drawMask=colors[drawMask];

		//Count vertices and faces
		short stepVertexCount=0,stepFaceCount=0;
		for( int t=0; t<tableData[tablePtr-1]*5; t+=5) {
			int polyIndex;
			// The entry type is the high byte of the fifth short. 32 is a cushion segment, 33 a
			// camera and 34 a pocket.
			if( (polyIndex=tableData[tablePtr+t+4]>>8)==32) {
				ballCount++;
			} else if( ((polyIndex==14 && !replay) || ((polyIndex==13 || polyIndex==12) && replay))) {
				/* Not used in this mode */
			} else if( polyIndex==34) {				//Pockets
					pocketCount++;
					if( (tableData[tablePtr+t+4]&0x10)!=0) { pocketCount++; }	//Second position
			} else if( polyIndex==33) {				//Camera position
			} else {
				// The merge and sort below only cover the vertices and faces counted before mesh
				// 5.
				if( polyIndex==5) { vertexCount=stepVertexCount; faceCount=stepFaceCount; }	//Counts before mesh 5
				int curid=colored;
				while( polyIndex>0) {
					// Each mesh is a vertex count, 3 bytes per vertex, a face count, then 5 bytes
					// per face (color index and 4 vertex indices).
					curid+=quadData[curid]*3+1;	//Skip vertices
					curid+=quadData[curid]*5+1;	//Skip faces
					polyIndex--;
				}
				stepVertexCount+=quadData[curid];
				stepFaceCount+=quadData[curid+1+quadData[curid]*3];
			}
		}

		if( vertexCount==0) { vertexCount=stepVertexCount; faceCount=stepFaceCount; }

		
		//Reserve memory
		levelData=new short[6+stepFaceCount*4+stepVertexCount*3+stepFaceCount];	//levelData=[4, VERTEX_OFFSET, FACE_OFFSET, FACE_COLOR_OFFSET, VERTEXCOUNT, FACECOUNT, VERTEX0..., FACE0..., FACE_COLOR0...]
			/* VERTEX: (X,Y,Z), FACE: (ID*3,ID*3,ID*3,ID*3), FACE_COLOR: COLOR_INDEX */

		//Reset offsets
		levelData[0]=4;
		levelData[1]=6;
		levelData[2]=(short)(6+stepVertexCount*3);
		levelData[3]=(short)(6+stepVertexCount*3+stepFaceCount*4);
		levelData[4]=stepVertexCount;
		levelData[5]=stepFaceCount;
		int voffset=levelData[1],foffset=levelData[2],icoffset=levelData[3];

		//Load polygons
		int nVertex=0;
		cushionSegments=new short[ballCount*4];	//x1,y1,x2,y2
		angleTable=new int[ballCount*4];		//Slope, Y intercept and unit normal (16.16)
		int ncs=0,nsh=0;

		pocketPositions=new short[pocketCount*2];
		int pocketPtr=0;

		for( int t=0; t<tableData[tablePtr-1]*5; t+=5) {
			int polyIndex;
			if( (polyIndex=tableData[tablePtr+t+4]>>8)==32) {		//cushionSegments
				cushionSegments[ncs  ]=tableData[tablePtr+t  ];
				cushionSegments[ncs+1]=tableData[tablePtr+t+1];
				cushionSegments[ncs+2]=tableData[tablePtr+t+2];
				cushionSegments[ncs+3]=tableData[tablePtr+t+3];

				// The products are taken in long so the squares cannot overflow before the root is
				// taken.
				long sqrd=cushionSegments[ncs+3]-cushionSegments[ncs+1];
				long sqrt=cushionSegments[ncs  ]-cushionSegments[ncs+2];
				int sqrti=GameUtil.sqrt( (int)(sqrd*sqrd+sqrt*sqrt));

				// This is the unit normal (dy,-dx)/length in 16.16. For example, (0,0)-(3,4) gives
				// 52428 and -39321.
				angleTable[ncs+2]=(int)((sqrd<<16)/sqrti);
				angleTable[ncs+3]=(int)((sqrt<<16)/sqrti);

				// Vertical segments keep slope 0 here. The intercept below is in whole units, not
				// 16.16.
				if( cushionSegments[ncs+2]!=cushionSegments[ncs]) { angleTable[ncs]=((cushionSegments[ncs+3]-cushionSegments[ncs+1])<<16)/(cushionSegments[ncs+2]-cushionSegments[ncs]); }
				angleTable[ncs+1]=cushionSegments[ncs+1]-((angleTable[ncs]*cushionSegments[ncs])>>16);

				ncs+=4;
			} else if( polyIndex==34) {				//pocketPositions
				pocketPositions[pocketPtr*2  ]=tableData[tablePtr+t  ];
				pocketPositions[pocketPtr*2+1]=tableData[tablePtr+t+1];
				pocketPtr++;
				if( (tableData[tablePtr+t+4]&0x10)!=0) {
					pocketPositions[pocketPtr*2  ]=tableData[tablePtr+t+2];
					pocketPositions[pocketPtr*2+1]=tableData[tablePtr+t+3];
					pocketPtr++;
				}
			} else if( polyIndex==33) {				//Camera position
				// Camera entries fill rows from 9 onward, so cameraStates must already hold that
				// many rows.
				cameraStates[9+nsh][1]=tableData[tablePtr+t  ];
				cameraStates[9+nsh][2]=tableData[tablePtr+t+1];
				cameraStates[9+nsh][3]=tableData[tablePtr+t+2];
				cameraStates[9+nsh][4]=tableData[tablePtr+t+3]<<14;
				nsh++;
			} else if( ((polyIndex==13 || polyIndex==12) && replay) || (polyIndex==14 && !replay)) {
				/* Not used in this mode */
			} else {
				int curid=colored;	//Skip colors
				for( int n=0; n<polyIndex; n++) {
					curid+=quadData[curid]*3+1;
					curid+=quadData[curid]*5+1;
				}

				//Load mesh
				byte vShift=quadData[curid];
				int shadowOffset=curid+vShift*3+2;
				byte ftShift=quadData[shadowOffset-1];
				curid++;

				for( int v=0; v<vShift; v++) {
					int vx=quadData[curid  ];
					int vy=quadData[curid+1];
					int vz=quadData[curid+2];
					if( vx<0) { vx=256+vx; }
					if( vy<0) { vy=256+vy; }
					if( vz<0) { vz=256+vz; }
					int mx=vx*tableData[tablePtr+t+2];
					int my=vy*tableData[tablePtr+t+3];
					// Bit 2 of the flags mirrors both axes, bit 0 only x and bit 1 only y.
					if( (tableData[tablePtr+t+4]&5)!=0) { mx=-mx; }
					if( (tableData[tablePtr+t+4]&6)!=0) { my=-my; }
					// The 90 degree turn maps (x,y) to (-y,x) after mirroring.
					if( (tableData[tablePtr+t+4]&8)!=0) { int htmp=my; my=mx; mx=-htmp; }	//Rotate by 90 degrees

					levelData[voffset  ]=(short)(mx+tableData[tablePtr+t  ]);
					levelData[voffset+1]=(short)(my+tableData[tablePtr+t+1]);
					levelData[voffset+2]=(short)(vz-100);

					if( polyIndex==2 && v==0) {
						centerX=(short)(tableData[tablePtr+t+0]+tableData[tablePtr+t+2]/2);
						centerY=(short)(tableData[tablePtr+t+1]+tableData[tablePtr+t+3]/2-100);
					}
					if( polyIndex==5) { levelData[voffset  ]-=6; levelData[voffset+1]-=6; }		//Offset this mesh

					curid+=3;
					voffset+=3;
				} curid=shadowOffset;

				for( int f=0; f<ftShift; f++) {
					// Face indices are stored pre-multiplied by 3 so they address the vertex area
					// directly. The order is reversed unless a mirror bit is set or the mesh is 12
					// or 13.
					if( polyIndex!=13 && polyIndex!=12 && (tableData[tablePtr+t+4]&3)==0) {
						levelData[foffset+3]=(short)((nVertex+quadData[curid+1])*3);
						levelData[foffset+2]=(short)((nVertex+quadData[curid+2])*3);
						levelData[foffset+1]=(short)((nVertex+quadData[curid+3])*3);
						levelData[foffset  ]=(short)((nVertex+quadData[curid+4])*3);
					} else {
						levelData[foffset  ]=(short)((nVertex+quadData[curid+1])*3);
						levelData[foffset+1]=(short)((nVertex+quadData[curid+2])*3);
						levelData[foffset+2]=(short)((nVertex+quadData[curid+3])*3);
						levelData[foffset+3]=(short)((nVertex+quadData[curid+4])*3);
					}
					levelData[icoffset]=quadData[curid];

					curid+=5;
					foffset+=4;
					icoffset++;
				}
				nVertex+=vShift;
			}
		}

		//Merge duplicate vertices
		int curid=levelData[1];

		for( int v=0; v<vertexCount-1; v++) {
		for( int h=v+1; h<vertexCount; h++) {
			// The duplicate h is folded into v. Faces pointing past h move down one vertex, and
			// h-- re-checks the vertex that slid into h.
			if( v!=h && levelData[curid+v*3]==levelData[curid+h*3] && levelData[curid+v*3+1]==levelData[curid+h*3+1] && levelData[curid+v*3+2]==levelData[curid+h*3+2]) {
				//Move faces
				int faceOffset=levelData[2];	//Offset
				for( int f=0; f<levelData[5]*4; f++) {	//FaceCount
					if( levelData[faceOffset+f]==h*3) {
						levelData[faceOffset+f]=(short)(v*3);
					} else if( levelData[faceOffset+f]>h*3) {
						levelData[faceOffset+f]-=3;
					}
				}

				//Move vertices
				int tend=6+levelData[4]*3+levelData[5]*5;
				for( int n=curid+h*3+3; n<tend; n++) {
					levelData[n-3]=levelData[n];
				}

				//Correct offsets
				levelData[2]-=3;
				levelData[3]-=3;
				levelData[4]--;

				//Update vertexCount data
				vertexCount--; h--;
			}
		}}

		//Recount data
		System.gc();
		short tdata[]=new short[6+levelData[4]*3+levelData[5]*5];
		for( int n=0; n<tdata.length; n++) { tdata[n]=levelData[n]; }
		levelData=tdata;


		//					levelData[0]	levelData[1]	levelData[2]	levelData[3]
		//Sort faces		[OFFSET_UNUSED	|OFFSET_VERTEX	|OFFSET_FACE	|OFFSET_ICOLOR	|VERTEX_COUNT	|FACE_COUNT	|VERTEX0...	|FACE_DATA0...	|ICOLOR...]
		System.gc();
		// faceDataOffset is the vertex area and faceVertexOffset the face area.
		short faceDataOffset=levelData[1];
		short faceVertexOffset=levelData[2];
		short faceColorOffset=levelData[3];

		for( int a=0; a<faceCount-1; a++) {
		for( int b=a+1; b<faceCount; b++) {

			// This sums the z of the 4 face vertices and compares the averages (>>2), leaving
			// lower-z faces first. Colors swap along with the faces.
			int thisFaceValue=levelData[faceDataOffset+levelData[faceVertexOffset+a*4]+2];
			int compFaceValue=levelData[faceDataOffset+levelData[faceVertexOffset+b*4]+2];

			for( int n=1; n<4; n++) {
				thisFaceValue+=levelData[faceDataOffset+levelData[faceVertexOffset+a*4+n]+2];
				compFaceValue+=levelData[faceDataOffset+levelData[faceVertexOffset+b*4+n]+2];
			}

			if( (compFaceValue>>2)<(thisFaceValue>>2)) {
				for( int n=0; n<4; n++) {
					short tval=levelData[faceVertexOffset+b*4+n];
					levelData[faceVertexOffset+b*4+n]=levelData[faceVertexOffset+a*4+n];
					levelData[faceVertexOffset+a*4+n]=tval;
				}

				short index1=levelData[faceColorOffset+b];
				levelData[faceColorOffset+b]=levelData[faceColorOffset+a];
				levelData[faceColorOffset+a]=index1;
			}
		}}


		building=false;

		setupCamera();
	}

	private static int[] tmpv;
	private static void fillTriangle( Graphics g, int x1,int y1,int x2,int y2,int x3,int y3, int color) {
		// This rejects triangles lying wholly off the 176x204 screen.
		if( (x1<0 && x2<0 && x3<0) || (y1<0 && y2<0 && y3<0) || (x1>=176 && x2>=176 && x3>=176) || (y1>=204 && y2>=204 && y3>=204)) { return; }

		// tmpv must hold at least 8 ints before either fill is called.
		int[] v=tmpv;
		v[0]=x1; v[1]=y1;
		v[2]=x2; v[3]=y2;
		v[4]=x3; v[5]=y3;

		//Find the top vertex
		int miny=Integer.MAX_VALUE, maxy=0;
		// y values sit at odd indexes. The left edge walks forward from the top vertex and the
		// right edge walks backward.
		int npl=1,npr=1;
		for( int n=1; n<6; n+=2) {
			if( v[n]<miny) { miny=v[n]; npl=npr=n; }
			if( v[n]>maxy) { maxy=v[n]; }
		}

		int rl=0,rr=0;
		int px1=0,px2=0,vl=0,vr=0;
		int py=miny;
		int endy=maxy;
		if( maxy>204) { endy=204; }
		if( endy>py) { g.setColor( color); }
		while( py<endy) {

			//Next left edge
			if( rl==0) {
				int lasty=v[npl-1];
				npl+=2;
				if( npl>=6) { npl=1; }

				rl=v[npl]-py;
				// The edge slope is in 16.16 x per row. For example, x 10 to 30 over 10 rows gives
				// 2<<16.
				if( rl>0) { vl=((v[npl-1]-lasty)<<16)/rl; }
				else { vl=0; }

				// Rows below y=204 are dropped.
				if( v[npl]>204) { rl=204-py; }
				px1=lasty<<16;
			}
			//Next right edge
			if( rr==0) {
				int lasty=v[npr-1];
				npr-=2;
				if( npr<0) { npr=5; }

				rr=v[npr]-py;
				if( rr>0) { vr=((v[npr-1]-lasty)<<16)/rr; }
				else { vr=0; }

				if( v[npr]>204) { rr=204-py; }
				px2=lasty<<16;
			}
			// Spans are drawn until either edge runs out, then the outer loop fetches the next
			// edge.
			while( rl>0 && rr>0) {
				g.fillRect( px1>>16,py, (px2>>16)-(px1>>16)+1,1);
				px1+=vl;
				px2+=vr;
				py++;
				rl--; rr--;
			}
		}
	}

	private static void fillQuad( Graphics g, int x1,int y1,int x2,int y2,int x3,int y3,int x4,int y4, int color) {
		if( (x1<0 && x2<0 && x3<0 && x4<0) || (y1<0 && y2<0 && y3<0 && y4<0) || (x1>=176 && x2>=176 && x3>=176 && x4>=176) || (y1>=204 && y2>=204 && y3>=204 && y4>=204)) { return; }
		int[] v=tmpv;
		v[0]=x1; v[1]=y1;
		v[2]=x2; v[3]=y2;
		v[4]=x3; v[5]=y3;
		v[6]=x4; v[7]=y4;

		//Find the top vertex
		int miny=Integer.MAX_VALUE, maxy=Integer.MIN_VALUE;
		int npl=1,npr=1;
		for( int pp=1; pp<8; pp+=2) {
			if( v[pp]<miny) { miny=v[pp]; npl=npr=pp; }
			if( v[pp]>maxy) { maxy=v[pp]; }
		}

		//Collect quads of the drawMask color reaching below y=102 instead of drawing them
		if( color==drawMask && maxy>102 && x1!=x3) {
			int vf=(int)(((long)y3-y1<<16)/(x3-x1));
			if( (vf*88>>16)+(y1-(x1*vf>>16))>=102 && PoolCanvas.clipCount<5) {
				PoolCanvas.bufferA[PoolCanvas.clipCount]=x1;
				PoolCanvas.bufferB[PoolCanvas.clipCount  ]=y1;
				PoolCanvas.bufferA[PoolCanvas.clipCount+1]=x2;
				PoolCanvas.bufferB[PoolCanvas.clipCount+1]=y2;
				PoolCanvas.bufferA[PoolCanvas.clipCount+2]=x3;
				PoolCanvas.bufferB[PoolCanvas.clipCount+2]=y3;
				PoolCanvas.bufferA[PoolCanvas.clipCount+3]=x4;
				PoolCanvas.bufferB[PoolCanvas.clipCount+3]=y4;
				PoolCanvas.clipCount+=4;
				return;
			}
		}

		int nextp=npl+2;
		if( nextp>=8) { nextp=1; }
		int prevp=npl-2;
		if( prevp<0) { prevp=7; }

		//Skip quads facing away
		if( v[nextp-1]-v[npl-1]>0 && v[prevp-1]-v[npl-1]<0) {
			return;
		}

		int rl=0,rr=0;
		int px1=0,px2=0,vl=0,vr=0;
		int py=miny;
		int endy=maxy;
		if( maxy>204) { endy=204; }
		if( endy>py) { g.setColor( color); }
		while( py<endy) {

			//Next left edge
			if( rl<=0) {
				int lasty=v[npl-1];
				npl+=2;
				if( npl>=8) { npl=1; }

				rl=v[npl]-py;
				if( rl>0) { vl=((v[npl-1]-lasty)<<16)/rl; }
				else { vl=0; }

				if( v[npl]>204) { rl=204-py; }
				px1=lasty<<16;
			}
			//Next right edge
			if( rr<=0) {
				int lasty=v[npr-1];
				npr-=2;
				if( npr<0) { npr=7; }

				rr=v[npr]-py;
				if( rr>0) { vr=((v[npr-1]-lasty)<<16)/rr; }
				else { vr=0; }

				if( v[npr]>204) { rr=204-py; }
				px2=lasty<<16;
			}
			while( rl>0 && rr>0) {
				g.fillRect( px1>>16,py, (px2>>16)-(px1>>16)+1,1);
				px1+=vl;
				px2+=vr;
				py++;
				rl--; rr--;
			}
		}
	}
}
