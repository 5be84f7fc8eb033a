/**
 * Renders two sets of drifting concentric grey rings and combines them per pixel. init builds a
 * 512-entry sine table and a 512x512 table of centre distances times 256, or takes both from
 * another DataExchangeEffect. getData returns those two arrays in that order, so init must run
 * first. draw offsets each pixel into the distance table by two moving positions that stay within
 * 512-width and 512-height, so width and height must not exceed 512. It then turns each distance
 * into an intensity through the sine table and keeps the larger or smaller one depending on which
 * centre is farther.
 */
final class Circular extends Effect implements DataExchangeEffect {
 private DataExchangeEffect shared;
 private short[] sintable; 
 private int[] disttable;
 private int[] palette;
 private int xvar,yvar;
 
 public Circular(int width, int height,DataExchangeEffect shared){
  super(width,height);
  this.shared=shared;
 }
 
 public final void init(){
  xvar=(512-width )/2;
  yvar=(512-height)/2;
  
  if(shared==null){
   sintable=new short[512];
   for(int x=0;x<512;x++)
    sintable[x]=(short)(128+127*Math.sin((2*Math.PI*x)/512)); 
   	    	
   disttable=new int[512*512];
   int i=0;
   for(int y=0;y<512;y++)
    for(int x=0;x<512;x++)
     disttable[i++]=(int)(256*Math.sqrt((x-256)*(x-256)+(y-256)*(y-256)));
  }else{
   Object[] data=shared.getData();
   sintable=(short[])data[0];
   disttable=(int[])data[1];
  }
 
  palette=createPalette().getPaletteArray();
 } 
  
 public final Object[] getData(){
  Object[] data=new Object[2];
  data[0]=sintable;
  data[1]=disttable;
  return data;
 }
 
 private final Palette createPalette(){
  Palette p = new Palette(256);
  for (int i=0;i<256;i++)
   p.setRGB(i,i,i,0);
  return p;
 }
 
 public final void draw(int[] lp,int time){
  int  xpos1=(int)(xvar+(xvar)*Math.sin((1950+time)/500.0));
  int  ypos1=(int)(yvar+(yvar)*Math.cos((4650+time)/900.0));

  int  xpos2=(int)(xvar+(xvar)*Math.sin((6200+time)/650.0));
  int  ypos2=(int)(yvar+(yvar)*Math.cos((1250+time)/550.0));

  int  size =(int)(256*(15+5*Math.sin((1200+time)/700.0)));
  
  int i=0;
  for(int y=0;y<height;y++)
   for(int x=0;x<width;x++){
   
    int d1=disttable[((y+ypos1)<<9)+x+xpos1];
    int d2=disttable[((y+ypos2)<<9)+x+xpos2];
	
	short s1 = sintable[(((d1*size)>>16)&511)];
	short s2 = sintable[(((d2*size)>>16)&511)];

	 if(d1>d2)	  
     lp[i++] = palette[(s1>s2)?s1:s2];
	 else 
      lp[i++] = palette[(s1<s2)?s1:s2];
   }
 }
}
