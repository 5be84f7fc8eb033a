/**
 * Warps a source frame by sampling each output pixel from a position moved up to 5 pixels by
 * time-varying sine and cosine waves. The position is clamped inside the source. With filter set,
 * the colour is blended bilinearly per channel from the four surrounding pixels; otherwise the
 * top-left one is copied. src must hold width x height pixels, and the two-argument draw does
 * nothing.
 */
final class Distort extends Effect{
	
 public Distort(int width, int height)
 {
   super(width,height);	
 }
 
 public final void draw(int[] lp,int time){} 
 
 public final void draw(int lp[],int time,int[] src, boolean filter){
  int i=0;
  int x,y,v,u;
  float dx,dy,fu,fv,r,g,b;
  for(y=0;y<height;y++)
   for(x=0;x<width;x++){
	dx=(float)(x+5.0*Math.sin(y/70f+(25*x+time)/650f));
    dy=(float)(y+5.0*Math.cos(x/85f +(30*y+time)/900f));

    // Clamping to width-2 and height-2 keeps the right and lower neighbour reads inside src.
    if (dx<0) dx=0;
    if (dy<0) dy=0;
    if (dx>=width-1) dx=width-2;
    if (dy>=height-1) dy=height-2;

    u=(int)dx;
    v=(int)dy;
    fu=dx-u;
    fv=dy-v;

    int c0=src[v*width+u];
    r=((c0&(0xff<<16))>>16);
    g=((c0&(0xff<< 8))>> 8);
    b=((c0&(0xff<< 0))>> 0);
    if (filter){
     int c1=src[v*width+u+1];
     int c2=src[(v+1)*width+u];
     int c3=src[(v+1)*width+u+1];
     r=(r*(1-fu)*(1-fv) + ((c1&(0xff<<16))>>16)*fu*(1-fv) +
        ((c2&(0xff<<16))>>16)*(1-fu)*fv + ((c3&(0xff<<16))>>16)*fu*fv);	
     g=(g*(1-fu)*(1-fv) + ((c1&(0xff<< 8))>> 8)*fu*(1-fv) +
        ((c2&(0xff<< 8))>> 8)*(1-fu)*fv + ((c3&(0xff<< 8))>> 8)*fu*fv);	
     b=(b*(1-fu)*(1-fv) + ((c1&(0xff<< 0))>> 0)*fu*(1-fv) +
        ((c2&(0xff<< 0))>> 0)*(1-fu)*fv + ((c3&(0xff<< 0))>> 0)*fu*fv);	
     lp[i++]=((int)r<<16| (int)g<<8 | (int)b);  
    }
    else
     lp[i++]=c0;
   }
 }
}
