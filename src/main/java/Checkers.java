/**
 * Overlays a checkerboard on a frame: pixels in alternate cells are bit-inverted copies of the
 * source and the rest are copied unchanged. Rows switch phase every cheight lines and columns
 * toggle every cheight pixels, so init must set the cell size before drawing. A zero size would
 * divide by zero.
 */
final class Checkers extends Effect{
 private int cwidth, cheight;
 
 public Checkers(int width, int height){
  super(width,height);
 }
 
 public final void init(){
  cwidth  = 40;
  cheight = 40;		 
 }
 
 public final void draw(int[] lp){
  draw(lp,lp);
 }
 
 public final void draw(int[] lp,int time){
  draw(lp,lp);
 }

 public final void draw(int[] lp,int time,int[] tex){
  draw(lp,tex);
 }
 
 public final void draw(int[] lp,int[] tex){
  int i=0,s=0;
  for(int y=0;y<height;y++){
   int v=y%(cheight*2)<cheight?0:1;
   for(int x=0;x<width;x++){
    if(x%cheight==0)
     v=(v<=0?1:0); 
    if(v>0)
     lp[i]=~tex[i]; 
    else {
     lp[i]=tex[i];
    }
    i++;
   }
  }
 }
}
