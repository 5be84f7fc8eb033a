/*
 * Renders a colour image lit by two moving spotlights whose light is bent by a height map. init
 * must run first: it loads the colour and height arrays and builds a 256x256 light table. draw
 * derives each pixel's slope from neighbouring heights, shifts its lookup into the light table by
 * that slope for each light, adds the two results and scales the colour by the total.
 */
import java.awt.Image;

final class BumpMap extends Effect{
 private Image colorMapImage,bumpMapImage;
 private int[] colorMap;
 private int[] bumpmap;
 private short[] light;
 
 //the constructor takes 2 images - the colormap and the bumpmap	
 public BumpMap(int width, int height,Image colorMapImage,Image bumpMapImage){
 	super(width,height);
 	this.colorMapImage=colorMapImage;
 	this.bumpMapImage=bumpMapImage;
 }
 
 public final void init(){
  if(colorMapImage!=null)
  	colorMap=Caffeine.makeArray(colorMapImage);
  
  if(bumpMapImage!=null){
	bumpmap=Caffeine.makeArray(bumpMapImage);
	Caffeine.grayScale(bumpmap);
  }
  // Radial spot centred at (128,128): brightness 255 at the centre, falling by 2 per unit of
  // distance (127 at distance 64) and 0 beyond distance 127.
  light=new short[256*256];
  
  int i=0; 
  for (int y=0;y<256;y++)
   for(int x=0;x<256;x++)
   {
    int v=(int)Math.sqrt((128-x)*(128-x)+(128-y)*(128-y));
    if(v>127)
     light[i++]=0;
    else
     light[i++]=(short)(255-v*2);
   }
 }
 
 public final void draw(int[] lp,int time){
  draw(lp,time,null,null);	
 }
  
 public final void draw(int[] lp, int time, int[] colorMap, int[] bumpmap){
  if(colorMap==null) colorMap=this.colorMap;
  if(bumpmap==null) bumpmap=this.bumpmap;
 
  int lightx = width /2+(int)((width /2-15)*Math.sin((1300+time)/600f));
  int lighty = height/2+(int)((height/2-15)*Math.cos((900+time)/450f));
  int lightsize=(int)(295+75*Math.sin(time/800f));
 
  int  lightx2 = width /2+(int)((width/2-25)*Math.sin((500+time)/750f));
  int  lighty2 = height/2+(int)((height/2-25)*Math.cos((1200+time)/600f));
  int  lightsize2=(int)(350+110*Math.sin(time/2100f));
  
  int i=0;
  for(int y=0;y<height;y++)
   for(int x=0;x<width ;x++){
    int c=0;
    // The height array uses a row stride of width+1 and is read one column right and one row down,
    // so it needs at least (width+1)*(height+1) entries.
    int bx=bumpmap[y*(width+1)+x]-bumpmap[y*(width+1)+x+1];	
    int by=bumpmap[y*(width+1)+x]-bumpmap[(y+1)*(width+1)+x];	
    // Scales the offset so a span of lightsize pixels covers the 256 table entries, then adds the
    // slope; with x equal to lightx and lightsize 300, u = 256*150/300 = 128, the centre.
    int u=256*(x-lightx+lightsize/2)/lightsize+bx;
    int v=256*(y-lighty+lightsize/2)/lightsize+by;
   
    if(u>=0&&u<256&&v>=0&&v<256)
     c+=light[(v<<8)+u];
	 
	u=256*(x-lightx2+lightsize2/2)/lightsize2+bx;
    v=256*(y-lighty2+lightsize2/2)/lightsize2+by;
    if(u>=0&&u<256&&v>=0&&v<256)	
     c+=light[(v<<8)+u];
  
    // Two overlapping lights can sum to 510; the cap keeps shade at full colour at most.
    if(c>256) c=256;
    lp[i]=shade(colorMap[i],c);
    i++;
   }	 
 }
 /**
  * Multiplies each RGB channel by y/256 and drops alpha; 0x804020 at y=128 gives 0x402010.
  */
 private final static int shade(int col,int y) {
  return (y*((col&(0xff<<16))>>16)>>8)<<16 |
         (y*((col&(0xff<<8 ))>> 8)>>8)<<8  |
         (y*((col&(0xff<<0 ))>> 0)>>8)<<0;
 }
}
