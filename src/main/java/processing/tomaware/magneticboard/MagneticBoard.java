/*
 * Runs a multi-touch drawing board that can share strokes with peers over UDP. The picture is a
 * mask image: tool shapes are stamped into Maska, and every frame each pixel of Vystup takes the
 * colour texture Barva where the mask's low byte is set and the tile background Pozadi elsewhere.
 * draw() is a state machine: 0 shows the splash, 1 holds it for two seconds, 2 sweeps the eraser
 * strip across it, 10 is drawing, 20 and 21 slide in the settings menu, 30 handles it, and 40 and
 * 41 slide the drawing back. Touches are copied into the Finger arrays by surfaceTouchEvent;
 * strokes go out through TTMNet as "Draw" lines, and lines received from peers are buffered and
 * replayed in state 10. Colour and group choices persist in a one-row SQLite table, read in Init
 * and written in onConfigChange.
 */
package processing.tomaware.magneticboard;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

import ketai.data.KetaiSQLite;

import netP5.NetMessage;
import netP5.UdpClient;
import netP5.UdpServer;

import processing.core.PApplet;
import processing.core.PImage;

public class MagneticBoard extends PApplet {

    Locale current;
    KetaiSQLite db;
    /**
     * Created and acquired in onCreate, released in onPause and taken again in onResume.
     */
    WifiManager.MulticastLock lock;

    /**
     * Cerna, Modra, Zelena and Zluta are computed in setup from Cervena's channels.
     * PosuvnikPodklad is the bottom strip of Deska, drawn over the old slider knob before the knob
     * is drawn at its new place.
     */
    PImage  Deska,
            Posuvnik,
            Cerna, Cervena, Modra, Zelena, Zluta, 
            PosuvnikPodklad, 
            Bila,
            Barva;

    private AdView adView;
    private AdRequest adRequest;
    /**
     * Height reserved above the board in BoardSize; nothing here changes it from 0.
     */
    int Reklama = 0;
    
    //Responsive layout parameters    
    int DeskaX, DeskaY,
        DeskaWidth, DeskaHeight,
        posX, posY,
        dX, dY;

    /**
     * Compared with width and height each frame to notice a resize.
     */
    int lastWidth, lastHeight;

    /**
     * Splash and Setup come from LoadLanguage and are scaled into Maska when shown. Lista is one
     * tile wide, full height and all zero, so copying it into Maska clears a column. Tvary holds
     * the stamp for each tool index.
     */
    PImage Splash, Setup, // splash screen
           Vystup, 
           Lista, Maska, Pozadi, 
           Tvary[]=new PImage[7];
        
    /**
     * posLista is the eraser position as a fraction 0..1 of the drawing width, tempLista the
     * finger's target, and lastLista the value the knob was last drawn at, so the knob is redrawn
     * only on change.
     */
    float posLista = 0, tempLista = 0, lastLista = 0;
    
    /**
     * Image button centred on (posX, posY); state selects which of the two images Draw shows, and
     * IsIn tests the primary pointer against the same box, edges included.
     */
    class TButton {
        int dX, dY, posX, posY;
        PImage  OnImage, OffImage;
        boolean state = false;
        TButton(int pX, int pY, float mul, String On, String Off) {
            posX=pX; 
            posY=pY;
            OnImage = loadImage(On);
            OffImage = loadImage(Off);
            SetSize(pX,pY,mul);
        }
        public void SetSize(int pX, int pY, float mul) {
            posX=pX; 
            posY=pY;
            // Size is the image size times mul, truncated: an 80 px wide image with mul 0.5 gives
            // dX 40.
            dX = parseInt(OnImage.width*mul);
            dY = parseInt(OnImage.height*mul);
        }
        public void Draw() {
            if (state) {
                image(OnImage,posX-dX/2,posY-dY/2,dX,dY);
            } else {
                image(OffImage,posX-dX/2,posY-dY/2,dX,dY);
            }
        }
        public boolean IsIn() {
            return ( mouseX>=posX-dX/2 && mouseX<=posX+dX/2 && mouseY>=posY-dY/2 && mouseY<=posY+dY/2 );
        }
    }
    
    /**
     * The pen is tool 0, which is the starting AktNastroj, so its button starts in the on state.
     */
    class TPero extends TButton {
        TPero(int pX, int pY, float mul, String On, String Off) {
            super(pX,pY,mul,On,Off);
            state = true;
        }
    }
    
    boolean lastMousePressed = false;
    /**
     * Indexed by pointer id 0..9. lastX and lastY hold each pointer's last mask position;
     * lastTouch says whether it was down in the previous frame, so only continuing strokes are
     * joined by interpolation.
     */
    int lastX[]=new int[10], lastY[]=new int[10];
    boolean actTouch[]=new boolean[10], lastTouch[]=new boolean[10];
    
    /**
     * Maluju is set while painting and Mazu while dragging the eraser slider; each blocks the
     * other, and both are cleared only after no press is seen in two consecutive frames.
     */
    boolean Mazu, Maluju;
    
    int AktNastroj = 0;
    /**
     * Colour choice 0..5 as handled by NastavBarvu; the setup menu cycles it.
     */
    int AktBarva = 0;
    
    TButton bCtverec, bKruh, bSestihran, bTrojuhelnik, bPeticipa, bCtyrcipa, bPero, bMenu;
    
    TButton Nastroje[] = new TButton[7];
    
    /**
     * Current draw() state; efekt counts sweep steps in state 2 and the width in pixels of the
     * slide animations in states 21 and 41.
     */
    int state = 0;
    int last_millis;
    int efekt = 0;
    
    TTMNet Net;
    /**
     * Holds Maska while the menu borrows Maska to show Setup.
     */
    PImage Backup;
    PImage CheckOn, CheckOff;  
    /**
     * Network group 0..3; 0 means local only, since Send and Handler act only for 1..GroupCount.
     */
    int AktGroup = 0;
    /**
     * Most received network lines handled per frame, so a burst cannot stall one frame.
     */
    int NetLimit = 10;
    
    /**
     * Up to five pointers as last reported by surfaceTouchEvent; Fingers is reset to 0 by onDraw
     * when nothing is pressed.
     */
    int Fingers=0, FingerX[]=new int[5], FingerY[]=new int[5], FingerId[]=new int[5];

    @Override
    public void setup() {
        
        color(0);
        
        
        orientation(LANDSCAPE);
        // The layout assumes landscape, so a portrait-sized surface gets its display sizes swapped
        // before BoardSize uses them.
        if (width<height) {
            displayWidth=height;
            displayHeight=width;
        }
        
        lastWidth = width; 
        lastHeight = height;
        
        // Must come before the images below: it loads Splash and Setup and restores AktBarva,
        // which NastavBarvu uses a few steps later.
        Init();
        
        Deska = loadImage("Deska.png");
        Posuvnik = loadImage("Posuvnik.png");
        // Copies the bottom 15% of Deska, the band the slider knob moves in.
        PosuvnikPodklad = createImage(Deska.width,parseInt(Deska.height*0.15F),ARGB);
        PosuvnikPodklad.copy(Deska, 0, parseInt(Deska.height*0.85F), Deska.width, parseInt(Deska.height*0.15F), 0,0, Deska.width, parseInt(Deska.height*0.15F));
        
        Bila = loadImage("BilaLo.png");
        
        Cervena = loadImage("CervenaLo.png");
        
        Cerna = createImage(Cervena.width, Cervena.height, ARGB);
        
        Modra = createImage(Cervena.width, Cervena.height, ARGB);
        
        Zelena = createImage(Cervena.width, Cervena.height, ARGB);
        
        Zluta = createImage(Cervena.width, Cervena.height, ARGB);
        
        Cervena.loadPixels();
        Cerna.loadPixels();
        Modra.loadPixels();
        Zelena.loadPixels();
        Zluta.loadPixels();
        
        int temp, a=0, r=0, g=0;
        // Derives each colour tile per pixel from Cervena's alpha, red and green, keeping alpha.
        // For r=240, g=60: Cerna is (20,20,20), Modra (40,40,240), Zelena (40,240,60), Zluta
        // (240,240,120). temp still holds 2g/3 when Zelena is built.
        for (int i=0; i<Cervena.width*Cervena.height; i++) {
            temp = Cervena.pixels[i];
            a = (temp >> 24) & 0xFF;
            r = (temp >> 16) & 0xFF;
            g = (temp >> 8) & 0xFF;
            temp = g/3;
            Cerna.pixels[i] = (a << 24) | (temp << 16) | (temp << 8) | temp;
            
            temp = g*2/3;
            Modra.pixels[i] = (a << 24) | (temp << 16) | (temp << 8) | r;
            
            Zelena.pixels[i] = (a << 24) | (temp << 16) | (r << 8) | g;
            
            temp = r;
            Zluta.pixels[i] = (a << 24) | (temp << 16) | (temp << 8) | r/2;
        }
        
        Cervena.updatePixels();
        Cerna.updatePixels();
        Modra.updatePixels();
        Zelena.updatePixels();
        Zluta.updatePixels();
        
        // Maska, Barva, Pozadi and Vystup are later walked with one shared pixel index, so all
        // must have the same size; that holds when Bila and Cervena share a size, as these sizes
        // mix both.
        Pozadi = createImage(Cervena.width*10, Cervena.height*10, ARGB);
        
        for (int i=0; i<10; i++) {
            for (int j=0; j<10; j++) {
                Pozadi.copy(Bila,0,0,Cervena.width, Cervena.height,
                    Cervena.width*i, Cervena.height*j,Cervena.width, Cervena.height);
            }
        }
        
        Barva = createImage(Bila.width*10, Bila.height*10, ARGB);
        
        NastavBarvu(AktBarva);
        
        // A zero mask means nothing is drawn yet, so every pixel shows Pozadi.
        Maska = createImage(Bila.width*10, Bila.height*10, ARGB);
        Maska.loadPixels();
        for (int i=0; i<Bila.width*10*10*Bila.height; i++) {
            Maska.pixels[i] = 0;
        }
        Maska.updatePixels();
        
        Lista = createImage(Bila.width, Bila.height*10, ARGB);
        Lista.loadPixels();
        for (int i=0; i<Lista.width*Lista.height; i++) {
            Lista.pixels[i] = 0;
        }
        Lista.updatePixels();
        
        Vystup = createImage(Bila.width*10, Bila.height*10, ARGB);
        
        // Placed at the origin at scale 1; DrawBoard gives the real positions and sizes.
        bCtverec = new TButton(0, 0, 1.0F, "CtverecPrazdny.png", "CtverecLezi.png");
        
        bKruh = new TButton(0, 0, 1.0F, "KruhPrazdny.png", "KruhLezi.png");
        
        bSestihran = new TButton(0, 0, 1.0F, "SestihranPrazdny.png", "SestihranLezi.png");
        
        bTrojuhelnik = new TButton(0, 0, 1.0F, "TrojuhelnikPrazdny.png", "TrojuhelnikLezi.png");
        
        bPeticipa = new TButton(0, 0, 1.0F, "PeticipaPrazdna.png", "PeticipaLezi.png");
        
        bCtyrcipa = new TButton(0, 0, 1.0F, "CtyrcipaPrazdna.png", "CtyrcipaLezi.png");
        
        bPero = new TPero(0, 0, 1.0F, "PeroPrazdne.png", "PeroLezi.png");
        
        bMenu = new TButton(0, 0, 1.0F, "MenuStisk.png", "Menu.png");
        
        Nastroje[0] = bPero;
        Nastroje[1] = bCtverec;
        Nastroje[2] = bKruh;
        Nastroje[3] = bSestihran;
        Nastroje[4] = bTrojuhelnik; 
        Nastroje[5] = bPeticipa;        
        Nastroje[6] = bCtyrcipa;
        
        Tvary[0] = loadImage("PeroLo.png");
        Tvary[1] = loadImage("CtverecLo.png");
        Tvary[2] = loadImage("KruhLo.png");
        Tvary[3] = loadImage("SestihranLo.png");
        Tvary[4] = loadImage("TrojuhelnikLo.png"); 
        Tvary[5] = loadImage("PeticipaLo.png");
        Tvary[6] = loadImage("CtyrcipaLo.png");                    
        
        Backup = createImage(Maska.width,Maska.height,ARGB);
        
        CheckOn = loadImage("CheckOnLo.png");
        CheckOff = loadImage("CheckOffLo.png");
        
        // Three groups on port 1980, up to 50 peers per group, and a peer is dropped after 600000
        // ms (ten minutes) of silence.
        Net = new TTMNet(3,1980,50,600000);
        
        // BoardSize must come first, since DrawBoard places everything from its values.
        BoardSize();
        DrawBoard();
    }

    @Override
    public void draw() {
        
        // Clears Fingers when no press is active, so old pointer data is not drawn.
        onDraw();
        
        if (width!=lastWidth || height!=lastHeight) {
            onScreenChange();
            BoardSize();
            DrawBoard();
        }
        
        // Splash is scaled into Maska and shown through the same mask compositing as the drawing,
        // so its marks appear in Barva's colours.
        if (state==0) {
            Maska.copy(Splash,0,0,Splash.width,Splash.height,0,0,Maska.width, Maska.height);
            for (int i=0; i<Vystup.width*Vystup.height; i++) {
                if ((Maska.pixels[i] & 0xff) !=0) {
                   Vystup.pixels[i] = Barva.pixels[i];
                } else { 
                    Vystup.pixels[i] = Pozadi.pixels[i];
                }
            }
            Vystup.updatePixels();
            image(Vystup, posX, posY, dX, dY);
            state = 1;
            efekt = 0;
            last_millis = millis();
        } else if (state==1) {
            // Holds the splash for two seconds after it was shown.
            if (millis()-last_millis>2000) {
                state = 2;
            }    
        } else if (state==2) {
            // Sweeps the eraser across the splash over 13 frames: posLista = efekt/12 goes 0,
            // 0.083 ... 1.0. Each step moves 10/12 of a tile while Lista is one tile wide, so
            // successive cleared columns overlap and the whole splash is erased.
            if (efekt<=12) {
                posLista = parseFloat(efekt)/12;
                image(PosuvnikPodklad, DeskaX, parseInt(DeskaY + DeskaHeight*0.85F), DeskaWidth, parseInt(DeskaHeight*0.15F));
                // The knob is 0.15 of DeskaWidth wide and is shifted left by 0.0725 of it, close
                // to half, so it sits centred on the eraser position.
                image(Posuvnik, parseInt(posX + posLista*dX - DeskaWidth * 0.0725F), parseInt(DeskaY+DeskaHeight*0.86F), DeskaWidth * 0.15F, DeskaHeight * 0.13F);
                Maska.copy(Lista,0,0,Lista.width,Lista.height,parseInt(posLista*Maska.width)-Lista.width/2,0,Lista.width, Lista.height);
                for (int i=0; i<Vystup.width*Vystup.height; i++) {
                    if ((Maska.pixels[i] & 0xff) !=0) {
                       Vystup.pixels[i] = Barva.pixels[i];
                    } else { 
                        Vystup.pixels[i] = Pozadi.pixels[i];
                    }
                }
                Vystup.updatePixels(); 
                image(Vystup, posX, posY, dX, dY);
                lastLista = posLista;
            } else {
                state = 10;
            }
            efekt++;
        } else if (state==10) { 
            
            int i=0, k=0;
            
            // Received line format is "Draw group tool colour x y" with x and y in thousandths of
            // the mask. netEvent buffers only lines with at least six fields, so list[5] exists.
            // Tool 0..6 stamps a shape, 100 clears everything, 101 moves the eraser to
            // list[4]/1000.
            while (Net.Buffer.Ready() && i<NetLimit) {
                i++;
                String list[] = split(Net.Buffer.Get(), ' ');
                int tempi;
                tempi = parseInt(list[2]);
                if (tempi>=0 && tempi<=6) {
                    // Example: x field 500 on an 800 px wide mask gives 400.
                    int x = parseInt(Maska.width*parseInt(list[4])/1000.0F);
                    int y = parseInt(Maska.height*parseInt(list[5])/1000.0F);
                    if (x>=0 && x<Maska.width && y>=0 && y<Maska.height) MaskaNastroj(tempi, x, y);
                }
                if (parseInt(list[2])==100) {
                    MaskaSmazVse();
                }
                if (parseInt(list[2])==101) {
                    float tempf = parseInt(list[4])/1000.0F;
                    if (tempf>=0 && tempf<=1.0) {
                        posLista = tempf;
                        MaskaMazaciLista(posLista);
                    }
                }
            }
            
            // The strip covers the old knob before the knob is drawn at the new position.
            if (lastLista!=posLista) {
                image(PosuvnikPodklad, DeskaX, parseInt(DeskaY + DeskaHeight*0.85F), DeskaWidth, parseInt(DeskaHeight*0.15F));
                image(Posuvnik, parseInt(posX + posLista*dX - DeskaWidth * 0.0725F), parseInt(DeskaY+DeskaHeight*0.86F), DeskaWidth * 0.15F, DeskaHeight * 0.13F);
                lastLista = posLista;
            }            
         
            // Applied every frame, so the eraser column stays clear even if strokes cross it.
            MaskaMazaciLista(posLista);
            
            for (int f=0; f<10; f++) actTouch[f] = false;
            
            // Painting needs no slider drag in progress, at least one finger down, and the primary
            // pointer inside the drawing area.
            if (!Mazu && Fingers>0 && mouseX>posX && mouseX<posX+dX && mouseY>posY && mouseY<posY+dY ) {
                
                for (int f=0; f<Fingers; f++) actTouch[FingerId[f]] = true;
                
                for (int f=0; f<Fingers; f++) {
                    
                    // Screen to mask scaling: with dX 700 and mask width 800, a finger 350 px
                    // right of posX maps to 400.
                    int x = (Maska.width*(FingerX[f]-posX)/dX);
                    int y = (Maska.height*(FingerY[f]-posY)/dY);
                
                    int dist = parseInt(sqrt(sq(x-lastX[FingerId[f]])+sq(y-lastY[FingerId[f]])));
                    int divide = dist/2; 
                
                    // For the pen only, when this pointer was down last frame and moved more than
                    // 2 mask pixels, stamps every 2 pixels along the segment. From (0,0) to
                    // (10,0): dist 10, divide 5, k=1..5 gives x = 8, 6, 4, 2, 0; the weight
                    // k/divide lies on the old point. Each stamp is also sent to the group.
                    if (Maluju && lastTouch[FingerId[f]] && dist>2 && AktNastroj==0) {
                        for (k=1; k<=divide; k++) {
                            int px = parseInt(parseFloat(k)/divide*lastX[FingerId[f]]+parseFloat((divide-k))/divide*x);
                            int py = parseInt(parseFloat(k)/divide*lastY[FingerId[f]]+parseFloat((divide-k))/divide*y);
                            MaskaNastroj(AktNastroj, px, py);
                            Net.Send(AktGroup,"Draw " + AktGroup + " " + AktNastroj + " " + AktBarva + " " + px*1000/Maska.width + " " + py*1000/Maska.height + " ");
                        }
                    } else {
                        MaskaNastroj(AktNastroj, x, y);
                        // Coordinates are sent in thousandths so peers with other mask sizes can
                        // scale them.
                        Net.Send(AktGroup,"Draw " + AktGroup + " " + AktNastroj + " " + AktBarva + " " + x*1000/Maska.width + " " + y*1000/Maska.height + " ");
                    }
                    lastX[FingerId[f]] = x;
                    lastY[FingerId[f]] = y;
                }
                // Set after any stamp, which keeps the slider branch below from starting during
                // this gesture.
                Maluju = true;
            }
            
            for (int f=0; f<10; f++) lastTouch[f] = actTouch[f];
            
            // Slider drag: one finger, no painting, pointer below the drawing area but still on
            // the board.
            if (!Maluju && Fingers==1 && mouseY>posY+dY && mouseY<DeskaY+DeskaHeight ) {
                Mazu = true;
                int x = (Maska.width*(mouseX-posX)/dX);
                int y = (Maska.height*(mouseY-posY)/dY);
                tempLista = parseFloat(mouseX-posX)/dX;
                if (tempLista<0.0) tempLista = 0;
                if (tempLista>1.0) tempLista = 1;
                // Moves the eraser at most 0.09 per frame while the target is over 0.1 away, then
                // snaps. From 0.2 toward 0.8: 0.29, 0.38 ... 0.74, then 0.8.
                if (tempLista-posLista>0.1F) {
                    posLista+=0.09F;
                } else if (posLista-tempLista>0.1F) { 
                    posLista-=0.09F;
                } else {
                    posLista = tempLista;
                }
                
                // Tool field 101 tells peers the new eraser position in thousandths.
                Net.Send(AktGroup,"Draw " + AktGroup + " 101 " + AktBarva + " " + parseInt(posLista*1000) + " " + 0 + " ");
            } 
            
            // Runs once per new press. If the pointer is on several tool buttons, the highest
            // index wins; buttons are redrawn only when the tool changes.
            if (mousePressed && !lastMousePressed) {
                int nastroj_buff = AktNastroj;
                for (i=0; i<6; i++) {
                    if (Nastroje[i].IsIn()) {nastroj_buff = i;}
                }
                
                if (nastroj_buff!=AktNastroj) {
                    AktNastroj = nastroj_buff;
                    for (i=0; i<6; i++) {
                        Nastroje[i].state = false;
                    }                
                    Nastroje[AktNastroj].state = true;
                    for (i=0; i<6; i++) Nastroje[i].Draw();
                }
                
                if (bMenu.IsIn()) {
                    state = 20;
                } 
            }
            
            // Requiring a release in this frame and the previous one keeps a one-frame gap in
            // touch reports from ending a gesture.
            if (!mousePressed && !lastMousePressed) {
                Maluju = false;
                Mazu = false;
            }
            
            for (i=0; i<Vystup.width*Vystup.height; i++) {
                if ((Maska.pixels[i] & 0xff) !=0) {
                   Vystup.pixels[i] = Barva.pixels[i];
                } else { 
                    Vystup.pixels[i] = Pozadi.pixels[i];
                }
            }
            Vystup.updatePixels();
   
            image(Vystup, posX, posY, dX, dY);
        } else if (state==20) {
            bMenu.state = true;
            bMenu.Draw();
            // Keeps the drawing while Maska shows the menu; state 40 restores it.
            Backup.copy(Maska,0,0,Maska.width,Maska.height,0,0,Backup.width,Backup.height);
            Maska.copy(Setup,0,0,Setup.width,Setup.height,0,0,Maska.width,Maska.height);
            // One check mark per group column, placed at x = width/8 + width*i/4; with mask width
            // 800: 100, 300, 500, 700. MULTIPLY lets each mark darken the Setup image.
            for (int i=0; i<4; i++) {
                if (i==AktGroup) {
                    Maska.blend(CheckOn,0,0,CheckOff.width,CheckOff.height,Maska.width/8+Maska.width*i/4,Maska.height/25,CheckOff.width,CheckOff.height, MULTIPLY);        
                } else {
                    Maska.blend(CheckOff,0,0,CheckOff.width,CheckOff.height,Maska.width/8+Maska.width*i/4,Maska.height/25,CheckOff.width,CheckOff.height, MULTIPLY);        
                }
            }
            for (int i=0; i<Vystup.width*Vystup.height; i++) {
                // The test is inverted from drawing mode: pixels with a low byte under 100, the
                // dark parts of Setup, take Barva.
                if ((Maska.pixels[i] & 0xff) <100) {
                   Vystup.pixels[i] = Barva.pixels[i];
                } else { 
                    Vystup.pixels[i] = Pozadi.pixels[i];
                }
            }
            Vystup.updatePixels();
            // The tool button is shown off while the menu is open.
            Nastroje[AktNastroj].state = false;
            Nastroje[AktNastroj].Draw();
            efekt = 0;
            state = 21;
        } else if (state==21) {
            // Slides the menu in from the left, growing 50 px per frame until it covers dX.
            image(Vystup,posX,posY,efekt,dY);
            efekt+=50;
            if (efekt>=dX) {
                image(Vystup,posX,posY,dX, dY);
                state=30;
            }
        }

        int i;
        
        // Checked outside the chain above, so a state set to 30 in the same frame is already
        // handled here.
        if (state == 30) {
            if (mousePressed && !lastMousePressed) {
                if (mouseX>posX && mouseX<posX+dX) {
                    if (mouseY>posY && mouseY<posY+dY/3) {
                        // Top third picks a group from four equal columns: with dX 700, a tap 360
                        // px in gives 4*0.514 = 2.06, so group 2.
                        AktGroup = parseInt(4*(parseFloat(mouseX-posX)/dX));
                        Maska.copy(Setup,0,0,Setup.width,Setup.height,0,0,Maska.width,Maska.height);
                        for (i=0; i<4; i++) {
                            if (i==AktGroup) {
                                Maska.blend(CheckOn,0,0,CheckOff.width,CheckOff.height,Maska.width/8+Maska.width*i/4,Maska.height/25,CheckOff.width,CheckOff.height, MULTIPLY);        
                            } else {
                                Maska.blend(CheckOff,0,0,CheckOff.width,CheckOff.height,Maska.width/8+Maska.width*i/4,Maska.height/25,CheckOff.width,CheckOff.height, MULTIPLY);        
                            }
                        }  

                        // Saves the new choice at once.
                        onConfigChange();
                        
                    } 
                    
                    if (mouseY>posY+dY/3 && mouseY<posY+dY*2/3) {
                        // Middle third cycles the colour 0..5 and then back to 0.
                        AktBarva ++;
						if (AktBarva>5) AktBarva=0;
                        NastavBarvu(AktBarva);
                        onConfigChange();
                    }
                    
                    for (i=0; i<Vystup.width*Vystup.height; i++) {
                        if ((Maska.pixels[i] & 0xff) < 100) {
                            Vystup.pixels[i] = Barva.pixels[i];
                        } else { 
                            Vystup.pixels[i] = Pozadi.pixels[i];
                        }
                    }
                    Vystup.updatePixels();
                    image(Vystup,posX,posY,dX,dY);
                }
                
                if (bMenu.IsIn()) {
                    state = 40;
                }
            }
        }
        
        if (state==40) {
            bMenu.state = false;
            bMenu.Draw();
            // Restores the drawing saved when the menu opened.
            Maska.copy(Backup,0,0,Backup.width,Backup.height,0,0,Maska.width,Maska.height);
            Nastroje[AktNastroj].state = true;
            Nastroje[AktNastroj].Draw();
            for (i=0; i<Vystup.width*Vystup.height; i++) {
                if ((Maska.pixels[i] & 0xff) !=0) {
                   Vystup.pixels[i] = Barva.pixels[i];
                } else { 
                    Vystup.pixels[i] = Pozadi.pixels[i];
                }
            }
            Vystup.updatePixels();
            efekt = 0;
            state = 41;
        } else if (state==41) {
            // Slides the drawing in from the right edge, 50 px per frame.
            image(Vystup,posX+dX-efekt,posY,efekt,dY);
            efekt+=50;
            if (efekt>=dX) {
                Maska.copy(Backup,0,0,Backup.width,Backup.height,0,0,Maska.width,Maska.height);
                state = 10;
            }
        }

        
        // Keeps the previous frame's mousePressed, so "mousePressed && !lastMousePressed" fires
        // exactly once per press. Flags are cleared only after a release is seen in two
        // consecutive frames.
        lastMousePressed = mousePressed;
        
        // Called every frame, but beacons and peer pruning only run once more than a second has
        // passed.
        Net.Handler(AktGroup);
        
    }

    /**
     * Fits a 16:9 board into the display below Reklama and aligns it to the bottom. For 1920x1200:
     * height 1200 needs width 2133, too wide, so width 1920 and height 1080, DeskaX 0, DeskaY 120.
     * The drawing area is the middle 70% each way, 2 px in from that edge: posX 290, dX 1340.
     */
    public void BoardSize() {
        DeskaHeight = displayHeight - Reklama;
        DeskaWidth = DeskaHeight*16/9;
        if (DeskaWidth>displayWidth) {
            DeskaWidth = displayWidth;
            DeskaHeight = DeskaWidth*9/16;
        }
        DeskaX = (displayWidth - DeskaWidth)/2;
        DeskaY = Reklama + (displayHeight - Reklama - DeskaHeight);
        
        posX = DeskaX + DeskaWidth*15/100 + 2;
        dX = DeskaWidth*70/100 - 4;
        
        posY = DeskaY + DeskaHeight*15/100 + 2;
        dY = DeskaHeight*70/100 - 4;
    }


    /**
     * Repaints the whole screen, so it runs after every size change. Buttons are scaled by the
     * ratio between drawn and source board width.
     */
    public void DrawBoard() {
        stroke(0);
        strokeWeight(0);
        fill(200,200,255);
        rect(0,0,displayWidth,displayHeight);
        // Matching lastLista here stops state 10 from redrawing the knob at once.
        lastLista = posLista;
        image(Deska, DeskaX, DeskaY, DeskaWidth, DeskaHeight);
        image(Posuvnik, parseInt(posX + posLista*dX - DeskaWidth * 0.0725F), parseInt(DeskaY+DeskaHeight*0.86F), DeskaWidth * 0.15F, DeskaHeight * 0.13F);
        bCtverec.SetSize(DeskaX + DeskaWidth*75/1000, DeskaY + DeskaHeight*5/28, DeskaWidth*0.7F/Deska.width);
        bKruh.SetSize(DeskaX + DeskaWidth*75/1000, DeskaY + DeskaHeight*9/28, DeskaWidth*0.7F/Deska.width);
        bSestihran.SetSize(DeskaX + DeskaWidth*75/1000, DeskaY + DeskaHeight*13/28, DeskaWidth*0.7F/Deska.width);
        bTrojuhelnik.SetSize(DeskaX + DeskaWidth*75/1000, DeskaY + DeskaHeight*17/28, DeskaWidth*0.7F/Deska.width);
        bPeticipa.SetSize(DeskaX + DeskaWidth*75/1000, DeskaY + DeskaHeight*21/28, DeskaWidth*0.7F/Deska.width);
        bPero.SetSize(DeskaX + DeskaWidth*925/1000, DeskaY + DeskaHeight*6/10, DeskaWidth*0.7F/Deska.width);
        bMenu.SetSize(DeskaX + DeskaWidth*925/1000, DeskaY + DeskaHeight*2/10, DeskaWidth*0.7F/Deska.width);
        for (int i=0; i<6; i++) Nastroje[i].Draw();
        bMenu.Draw();
    }

    /**
     * Value 0 fills the existing image Barva with four 5×5-tile quadrants: Cervena top-left, Modra
     * top-right, Zelena bottom-left, Zluta bottom-right. Other values build a new image tiled with
     * one colour.
     */
    public void NastavBarvu(int AktBarva) {
        int i, j;
        // The parameter hides the field; the field is written through this.Barva. Value 1 and any
        // value outside 0..5 fall to the last branch and use Cerna.
        if (AktBarva==0) {
            for (i=0; i<5; i++) {
                for (j=0; j<5; j++) {
                    this.Barva.copy(Cervena, 0,0, Bila.width, Bila.height, i*Bila.width, j*Bila.height, Bila.width, Bila.height); 
                }
            }
            for (i=5; i<10; i++) {
                for (j=0; j<5; j++) {
                    this.Barva.copy(Modra, 0,0, Bila.width, Bila.height, i*Bila.width, j*Bila.height, Bila.width, Bila.height); 
                }
            }
            for (i=0; i<5; i++) {
                for (j=5; j<10; j++) {
                    this.Barva.copy(Zelena, 0,0, Bila.width, Bila.height, i*Bila.width, j*Bila.height, Bila.width, Bila.height); 
                }
            }
            for (i=5; i<10; i++) {
                for (j=5; j<10; j++) {
                    this.Barva.copy(Zluta, 0,0, Bila.width, Bila.height, i*Bila.width, j*Bila.height, Bila.width, Bila.height); 
                }
            }
        } else if (AktBarva==2) {
            this.Barva = createImage(Bila.width*10, Bila.height*10, ARGB);
            for (i=0; i<10; i++) {
                for (j=0; j<10; j++) {
                    this.Barva.copy(Cervena, 0,0, Bila.width, Bila.height, i*Bila.width, j*Bila.height, Bila.width, Bila.height);
                }
            }
        } else if (AktBarva==3) {
            this.Barva = createImage(Bila.width*10, Bila.height*10, ARGB);
            for (i=0; i<10; i++) {
                for (j=0; j<10; j++) {
                    this.Barva.copy(Modra, 0,0, Bila.width, Bila.height, i*Bila.width, j*Bila.height, Bila.width, Bila.height);
                }
            }
        } else if (AktBarva==4) {
            this.Barva = createImage(Bila.width*10, Bila.height*10, ARGB);
            for (i=0; i<10; i++) {
                for (j=0; j<10; j++) {
                    this.Barva.copy(Zelena, 0,0, Bila.width, Bila.height, i*Bila.width, j*Bila.height, Bila.width, Bila.height);
                }
            }
        } else if (AktBarva==5) {
            this.Barva = createImage(Bila.width*10, Bila.height*10, ARGB);
            for (i=0; i<10; i++) {
                for (j=0; j<10; j++) {
                    this.Barva.copy(Zluta, 0,0, Bila.width, Bila.height, i*Bila.width, j*Bila.height, Bila.width, Bila.height);
                }
            }
                    
        } else {
            this.Barva = createImage(Bila.width*10, Bila.height*10, ARGB);
            for (i=0; i<10; i++) {
                for (j=0; j<10; j++) {
                    this.Barva.copy(Cerna, 0,0, Bila.width, Bila.height, i*Bila.width, j*Bila.height, Bila.width, Bila.height);
                }
            }
        }
    }
    
    /**
     * Stretches the all-zero Lista over the whole mask, which clears it; in state 30 the saved
     * drawing in Backup is cleared instead.
     */
    public void MaskaSmazVse() {
        posLista = 0;
        if (state==10) {
            Maska.copy(Lista,0,0,Lista.width,Lista.height,0,0,Maska.width,Maska.height);
        }
        if (state==30) {
            Backup.copy(Lista,0,0,Lista.width,Lista.height,0,0,Maska.width,Maska.height);
        }
    }
    
	/**
	 * Clears the one-tile column centred on posLista, the parameter, which hides the field of the
	 * same name.
	 */
	public void MaskaMazaciLista(float posLista) {        
        if (state==10) {
            Maska.copy(Lista,0,0,Lista.width,Lista.height,parseInt(Maska.width*posLista)-Lista.width/2,0,Lista.width,Lista.height);
        }
        if (state==30) {
            Backup.copy(Lista,0,0,Lista.width,Lista.height,parseInt(Maska.width*posLista)-Lista.width/2,0,Lista.width,Lista.height);
        }
    }
    
    /**
     * Blends the tool's stamp twice, ADD then MULTIPLY, centred on (x, y). The tool index must be
     * 0..6 since it indexes Tvary. In state 30 the target is Backup, because Maska then holds the
     * menu.
     */
    public void MaskaNastroj(int AktNastroj, int x, int y) {
        if (state==10) {
            Maska.blend(Tvary[AktNastroj],0,0,Tvary[AktNastroj].width,Tvary[AktNastroj].height,
                    x-Tvary[AktNastroj].width/2, y-Tvary[AktNastroj].height/2, 
                    Tvary[AktNastroj].width, Tvary[AktNastroj].height, ADD);
            Maska.blend(Tvary[AktNastroj],0,0,Tvary[AktNastroj].width,Tvary[AktNastroj].height,
                x-Tvary[AktNastroj].width/2, y-Tvary[AktNastroj].height/2, 
                Tvary[AktNastroj].width, Tvary[AktNastroj].height, MULTIPLY);
        }
        
        if (state==30) {
            Backup.blend(Tvary[AktNastroj],0,0,Tvary[AktNastroj].width,Tvary[AktNastroj].height,
                x-Tvary[AktNastroj].width/2, y-Tvary[AktNastroj].height/2, 
                Tvary[AktNastroj].width, Tvary[AktNastroj].height, ADD);
            Backup.blend(Tvary[AktNastroj],0,0,Tvary[AktNastroj].width,Tvary[AktNastroj].height,
                x-Tvary[AktNastroj].width/2, y-Tvary[AktNastroj].height/2, 
                Tvary[AktNastroj].width, Tvary[AktNastroj].height, MULTIPLY);
        }
    }
    
    /**
     * Tracks peers per group and moves text lines over UDP: beacons are broadcast, while strokes
     * go only to the known peers of the current group.
     */
    class TTMNet {
        TIPGroup Group[];
        UdpServer myServer;
        UdpClient myClient;
        int last_im,GroupCount,MyID;
        String MyIP;
        TStringBuffer Buffer;
        TTMNet(int KolikSkupin, int port, int velikost, int timeout) {
            Buffer = new TStringBuffer();
            MyIP = "";
            last_im = millis();
            GroupCount = KolikSkupin;
            Group = new TIPGroup[GroupCount];
            // Beacons go to the limited broadcast address, or to the one that the system property
            // magneticboard.broadcast names. Each peer then gets its own client in TIPGroup.
            myClient = new UdpClient(System.getProperty("magneticboard.broadcast", "255.255.255.255"), port);
            myServer = new UdpServer(this,port);
            for (int i=0; i<GroupCount; i++) {
                Group[i] = new TIPGroup(port, velikost, timeout);
            }
            // Random id that lets netEvent recognise its own broadcast beacons and learn its own
            // address.
            MyID = round(random(65536));
        }
        public void netEvent(NetMessage theNetMessage) {
            int temp = 0;
            String s = theNetMessage.getString(); 
            // Input is cut to 30 characters before splitting.
            if (s.length()>30) s=s.substring(0,30);
            String list[] = split(s, ' ');
            if (list.length>=2) {
                temp = parseInt(list[1]);
            }
            if (list.length>=3 && list[0].equals("I'm") && parseInt(list[2])==MyID) {
                MyIP = theNetMessage.address();
            }
            // Any packet of three or more fields from another address whose second field is a
            // group 1..GroupCount registers or refreshes that sender in the group.
            if (list.length>=3 && !(MyIP.equals(theNetMessage.address())) && temp>0 && temp<=GroupCount) {
                Group[temp-1].AddIP(theNetMessage.address());
            }
            // Only strokes for the group this board is in are queued for draw().
            if (list.length>=6 && list[0].equals("Draw") && !(MyIP.equals(theNetMessage.address())) && AktGroup==parseInt(list[1])) {
                Buffer.Add(s);
            }
        }
        public void Handler(int AktGroup) {
            // Once a second: announces this board's group when it has one, then drops peers silent
            // past the timeout.
            if (millis()-last_im>1000) {
                last_im = millis();
                if (AktGroup>0 && AktGroup<= GroupCount) myClient.send("I'm " + AktGroup + " " + MyID + " ");
                for (int i=0; i<GroupCount; i++) {
                    this.Group[i].CheckClients();
                }
            }
        }
        /**
         * Group 0 sends nothing.
         */
        public void Send(int AktGroup, String s) {
            if (AktGroup>0 && AktGroup<=GroupCount) {
                this.Group[AktGroup-1].SendToAll(s);
            }
        }
    }
            
    /**
     * Ring of 100 slots. In==Out means empty, so it holds at most 99. When full, Add advances Out
     * and drops the oldest entry. netEvent adds on the receive thread while draw() takes, so the
     * methods are synchronized; Closed is set while the indices change.
     */
    class TStringBuffer {
        String Buffer[];
        int BufferSize = 100;
		int In = 0;
        int Out = 0;
        boolean Closed = false;
        TStringBuffer() {
            Buffer = new String[BufferSize];
			In = 0;
            Out = 0;
        }
        public synchronized boolean Ready() {
            boolean ready;
            while (Closed);
            Closed = true;
            ready = (In != Out);
            Closed = false;
            return ready;
        }
        public synchronized void Add(String s) { 
            while (Closed);
            Closed = true;
            Buffer[In] = s;
            In ++;
            if (In>=BufferSize) In = 0;
            if (In==Out) {
                Out ++;
                if (Out>=BufferSize) Out=0;
            }
            Closed = false;
        }
        public synchronized String Get() {
            String temp="";
            if (Ready()) {
                while (Closed);
                Closed = true;
                temp = Buffer[Out];
                Out ++;
                if (Out>=BufferSize) Out=0;
                Closed = false;
            }
            return temp;
        }
    }
    
    /**
     * Fixed table of Size peer slots; Active marks used slots, and each active slot has its own
     * UDP client to that address.
     */
    class TIPGroup {
        String IPAddress[];
        boolean Active[];
        int LastPacket[], Timeout, Size, Port;
        UdpClient Client[];
        
        TIPGroup(int port, int size, int timeout) {
            Size = size;
            Timeout = timeout;
            Port = port;
            Active = new boolean[Size];
            IPAddress = new String[Size];
            LastPacket = new int[Size];
            Client = new UdpClient[Size];
            for (int i=0; i<Size; i++) Active[i] = false;
        }
        
        public synchronized void AddIP(String ip) {
            // A known address only has its time refreshed. A new one takes the highest-numbered
            // free slot and gets a new client; when all slots are active it is ignored.
            int index=-1;
            for (int i=0; i<Size; i++) {
                if (Active[i] && IPAddress[i].equals(ip)) {
                    index = i;
                }
            }
            if (index<0) {
                for (int i=0; i<Size; i++) {
                    if (!Active[i]) {
                        index = i;
                    }
                }
                if (index>=0) {
                    IPAddress[index] = ip;
                    Active[index] = true;
                    Client[index] = new UdpClient(ip, Port);
                    LastPacket[index] = millis();
                }
            } else {
                LastPacket[index] = millis();
            }
        }
        
		public synchronized void SendToAll(String data) {
            for (int i=0; i<Size; i++) {
                if (Active[i]) {
                    Client[i].send(data);
                }
            }
        }
        
        /**
         * Frees slots silent for more than Timeout ms; AddIP can reuse them.
         */
        public void CheckClients() {
            for (int i=0; i<Size; i++) {
                if (Active[i] && (millis()-LastPacket[i])>Timeout) {
                    Active[i] = false;
                    println("rusim " + IPAddress[i]);
                }
            }
        }
            
    }

    /**
     * Reads the system language for the splash and menu images, then the saved colour and group
     * from the first row of conf, creating the table when missing.
     */
    public void Init() {
        current = getActivity().getResources().getConfiguration().locale;
        LoadLanguage(current.getLanguage());
        db = new KetaiSQLite(this); 
        if (db.connect()) {
            if (!db.tableExists("conf")) {
                db.execute("CREATE TABLE conf (_id INTEGER PRIMARY KEY AUTOINCREMENT, aktbarva INTEGER NOT NULL DEFAULT '0', aktgroup INTEGER NOT NULL DEFAULT '0')");
            }
            db.query("SELECT * FROM conf");
            if (db.next()) {
                AktBarva = db.getInt("aktbarva");
                AktGroup = db.getInt("aktgroup");
            }
        }
    }

    public void onDraw() {
        // Without this, the last touch positions would keep painting after release.
        if (!mousePressed) Fingers=0;
    }
    
    public void onScreenChange() {
        // Same landscape swap as in setup.
        if (width<height) {
            displayWidth=height;
            displayHeight=width;
        }
        lastWidth = width; 
        lastHeight = height;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (lock != null && !lock.isHeld()) lock.acquire();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (lock != null && lock.isHeld()) lock.release();
    }
    
    /**
     * Replaces the table's contents with one row, so Init always finds the latest choice first.
     */
    public void onConfigChange() {
        if (db.connect()) {
            println("Save config");
            db.execute("DELETE FROM conf");
            db.execute("INSERT into conf ('aktbarva', 'aktgroup') VALUES ('" + AktBarva + "','" + AktGroup + "')");
        }
    }
    
    @Override
    public boolean surfaceTouchEvent(MotionEvent me) {    

        Fingers = me.getPointerCount();
        
        // Only five pointer slots exist.
        if (Fingers>5) Fingers = 5;
        
        for (int i=0; i<Fingers; i++) {
        
            FingerId[i] = me.getPointerId(i);
            // Ids 10 and up fold to 0 because the per-pointer arrays have ten slots.
            if (FingerId[i]>=10) FingerId[i] = 0;
            
            FingerX[i] = parseInt(me.getX(i));
            FingerY[i] = parseInt(me.getY(i));
            
        }
        
        return super.surfaceTouchEvent(me);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        
        WifiManager wifi = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        if(wifi != null) {
            // Android filters incoming broadcast and multicast packets unless a multicast lock is
            // held. Without it, peers' beacons would not arrive. onPause releases it, onResume
            // takes it again.
            lock = wifi.createMulticastLock("Log_Tag");
            lock.acquire();
        }
            
        
        // Keeps the screen on while the board is open.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Window window = getActivity().getWindow();
        
        // The banner sits in its own layout added over the sketch's view, anchored to the top.
        RelativeLayout adsLayout = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
        adsLayout.setGravity(Gravity.TOP);
        adView = new AdView(getActivity());
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.BANNER);
        adsLayout.addView(adView);
        adRequest = new AdRequest.Builder()
            .addTestDevice(AdRequest.DEVICE_ID_EMULATOR) 
            .addTestDevice("TEST_DEVICE_ID")   
            .build();
        adView.loadAd(adRequest);
        
        window.addContentView(adsLayout, lp2);
        
        
        
    }
    
    public void LoadLanguage (String lng) {
        // Czech and Slovak share one image set; unlisted languages get English.
        if (lng.equals("cs") || lng.equals("sk")) {
            Splash = loadImage("Splash_cs.png");
            Setup = loadImage("Setup_cs.png");
        } else if (lng.equals("de")) {
            Splash = loadImage("Splash_de.png");
            Setup = loadImage("Setup_de.png");
        } else if (lng.equals("es")) {
            Splash = loadImage("Splash_es.png");
            Setup = loadImage("Setup_es.png");
        } else if (lng.equals("fr")) {
            Splash = loadImage("Splash_fr.png");
            Setup = loadImage("Setup_fr.png");
        } else if (lng.equals("it")) {
            Splash = loadImage("Splash_it.png");
            Setup = loadImage("Setup_it.png");
        } else if (lng.equals("pl")) {
            Splash = loadImage("Splash_pl.png");
            Setup = loadImage("Setup_pl.png");
        } else if (lng.equals("ru")) {
            Splash = loadImage("Splash_rus.png");
            Setup = loadImage("Setup_rus.png");
        } else {
            Splash = loadImage("Splash_en.png");
            Setup = loadImage("Setup_en.png");
        }
    }
    
    @Override
    public void settings() {
        // The sketch uses the whole display.
        size(displayWidth, displayHeight);
    }
    
    /**
     * Desktop entry point: starts the sketch by name, passing on any arguments.
     */
    static public void main(String[] passedArgs) {
        String[] appletArgs = new String[] { "MagneticBoard" };
        if (passedArgs != null) {
            PApplet.main(concat(appletArgs, passedArgs));
        } else {
            PApplet.main(appletArgs);
        }
    }
}
