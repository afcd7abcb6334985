/*
 * Renders captcha images for the string held in mWords, drawing one character at a time at fixed
 * horizontal steps with random vertical jitter or rotation. genCaptchaImage draws a framed
 * background, the text and 300 tiny dots, then hands the image to filter. filter strokes a dark
 * random curve across it from Catmull-Rom samples, with catmullRomSpline feeding hermiteSpline.
 * genCaptchaImage(int) chooses among further rotated-text styles, and genCaptchaMobiImage draws
 * plain red jittered text. Width, height and words are instance state that the setters or
 * genCaptchaImage(String) write and that every generator reads.
 */
package fai.comm.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

public class CaptchaImageCreater {

    /**
     * Small helper function to perform a spline interpolation within the
     * bounds x1 and x2.
     * 
     * @param x1
     *            First point
     * @param a1
     *            Tangent at the first point
     * @param x2
     *            Second point
     * @param a2
     *            Tangent at the second point
     * @param t
     *            Interpolation parameter
     * @return 
     *            Result of the polynomial interopolation
     */
    private double hermiteSpline(double x1, double a1, double x2, double a2, double t) {
        double t2 = t * t;
        double t3 = t2 * t;

        // a and b make the cubic pass through x1 at t=0 and x2 at t=1, with slopes a1 and a2
        // there; at t=1, a + b + a1 + x1 collapses to x2.
        double b = -a2 - 2.0 * a1 - 3.0 * x1 + 3.0 * x2;
        double a = a2 + a1 + 2.0 * x1 - 2.0 * x2;

        return a * t3 + b * t2 + a1 * t + x1;
    }

    /**
     * Calculates the catmull-rom spline between x1 and x2.
     * 
     * @param x0
     *            Previous point
     * @param x1
     *            First point
     * @param x2
     *            Second point
     * @param x3
     *            Next point
     * @param t
     *            Interpolation parameter
     * @return <code>double</code> Result of catmull-rom spline
     */
    private double catmullRomSpline(double x0, double x1, double x2, double x3, double t) {
        // Each tangent is half the span between the point's neighbours, so evenly spaced points
        // interpolate linearly: 0, 10, 20, 30 give a1 = a2 = 10 and a = b = 0, hence 10 + 10t,
        // which is 15 at t = 0.5.
        double a1 = (x2 - x0) / 2.0;
        double a2 = (x3 - x1) / 2.0;

        return hermiteSpline(x1, a1, x2, a2, t);
    }

    public BufferedImage genCaptchaImage(String words)
    {
        // The words stay in the instance, so later calls such as writeCaptchaImage or
        // genCaptchaImage(int) draw the same text.
        mWords = words;
        return genCaptchaImage();
    }
    
    /*
     * Draw the captcha images and return the current graph
     */
    public BufferedImage genCaptchaImage() {
        
        // Reached after setWords(null) or genCaptchaImage(null); the empty default instead yields
        // background and noise with no characters.
        if (mWords == null) {
            Log.logErr("log mWords is null");
            return null;
        }

        // image buffer
        BufferedImage srcImage = new BufferedImage(mWidth, mHeight, BufferedImage.TYPE_INT_RGB);

        // draw the background, frame, number and noise
        Graphics g = srcImage.getGraphics();
        g.setColor(new Color(0XF5F8FC));
        g.fillRect(0, 0, mWidth, mHeight);
        g.setColor(new Color(0X78A3D3));
        g.drawRect(0, 0, mWidth - 1, mHeight - 1);
        g.setColor(Color.black);

        // If the named font is not installed, AWT substitutes a default font, so the glyph shapes
        // depend on the host.
        g.setFont(new Font("Atlantic Inline", Font.PLAIN, 32));
        Random random = new Random();
        for (int i = 0; i < mWords.length(); i++) {
            String w = mWords.substring(i, i + 1);
            // Characters start 20 pixels apart from x = 10, so four characters sit at 10, 30, 50
            // and 70; nextInt(3) yields 0 to 2, so y stays within 26 to 30.
            int x = 10 + i * 20;
            int y = 28;  // 基线
            if (random.nextBoolean()) {
                y += random.nextInt(3);
            } else {
                y -= random.nextInt(3);
            }
            
            g.drawString(w, x, y);
        }

        for (int i = 0; i < 300; i++) {
            int x = random.nextInt(mWidth);
            int y = random.nextInt(mHeight);
            g.drawOval(x, y, 0, 0);
        }

        g.dispose();

        // filter draws straight onto srcImage, so the curve lies on top of the text and dots.
        filter(srcImage);

        return srcImage;
    }
    
    /**
     * White background with no frame, dots or curve, and red italic text at a 15-pixel step;
     * nextInt(6) yields 0 to 5, so y ranges from 23 to 33.
     */
    public BufferedImage genCaptchaMobiImage() {        
        if (mWords == null) {
            Log.logErr("log mWords is null");
            return null;
        }

        // image buffer
        BufferedImage srcImage = new BufferedImage(mWidth, mHeight, BufferedImage.TYPE_INT_RGB);

        // draw the background and the characters
        Graphics g = srcImage.getGraphics();
        g.setColor(new Color(0XFFFFFF));
        g.fillRect(0, 0, mWidth, mHeight);
        g.setColor(Color.red);
        
        g.setFont(new Font("Atlantic Inline", Font.ITALIC, 32));
        Random random = new Random();
        for (int i = 0; i < mWords.length(); i++) {
            String w = mWords.substring(i, i + 1);
            int x = 10 + i * 15;
            int y = 28;
            if (random.nextBoolean()) {
                y += random.nextInt(6);
            } else {
                y -= random.nextInt(6);
            }
            
            g.drawString(w, x, y);
        }
        
        g.dispose();
        
        return srcImage;
    }
    
    public BufferedImage genCaptchaImage(int type) {
        
        if (mWords == null) {
            Log.logErr("log mWords is null");
            return null;
        }
        // Type 0 reuses the default style, curve included; 2 and 3 have their own branches, and
        // any other value, 1 or a negative number included, takes the last branch; none of these
        // three branches calls filter.
        if(type == 0)
        {
            return this.genCaptchaImage();
        }

        // image buffer
        BufferedImage srcImage = new BufferedImage(mWidth, mHeight, BufferedImage.TYPE_INT_RGB);
        
        // draw the background, frame, number and noise
        Graphics2D g = srcImage.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        
        if(type == 2)
        {
            //back
            g.setColor(new Color(0xEEF6FF));
            g.fillRect(0, 0, mWidth, mHeight);
            g.setColor(new Color(0xEEF6FF));
            g.drawRect(0, 0, mWidth - 1, mHeight - 1);
            
            //font
            g.setColor(new Color(0x68A0DE));
            g.setFont(new Font("Iskoola Pota Inline", Font.BOLD, 32));
            
            Random random = new Random();
            // degree = nextInt(47) - 24, so each character turns by -24 to 22 degrees.
            int degreeMax = 22;
            int degreeMin = -24;
            
            for (int i = 0; i < mWords.length(); i++) {
                String w = mWords.substring(i, i + 1);
                int x = 25 + i * 20;
                int y = 32; 
                int degree = random.nextInt(degreeMax - degreeMin + 1) + degreeMin; 
                RotateString(w, x, y, g, degree);
            }
        }
        else if(type == 3)
        {
            //back
            g.setColor(new Color(0xF7F6F6));
            g.fillRect(0, 0, mWidth, mHeight);
            g.setColor(new Color(0xE7ECF0));
            g.drawRect(0, 0, mWidth - 1, mHeight - 1);
            
            //font
            g.setColor(new Color(0x4992E5));
            g.setFont(new Font("Arial Black", Font.BOLD, 38));
            Random random = new Random();
            int degreeMax = 20;
            int degreeMin = -16;
            int dotMax = 50;
            int dotMin = 40;
            int dotMaxR = 4;
            int dotMinR = 1;
            
            // nextInt(50) % 11 + 40 gives 40 to 50 dots, and below nextInt(4) % 4 + 1 gives
            // diameters of 1 to 4 pixels.
            int dotCount = random.nextInt(dotMax)%(dotMax - dotMin + 1) + dotMin; 
            for (int i = 0; i < mWords.length(); i++) {
                String w = mWords.substring(i, i + 1);
                int x = 25 + i * 20;
                int y = 32; 
                // Rotation here spans -16 to 20 degrees.
                int degree = random.nextInt(degreeMax - degreeMin + 1) + degreeMin; 
                RotateString(w, x, y, g, degree);
            }
            for (int i = 0; i < dotCount; i++) {
                int x = random.nextInt(mWidth);
                int y = random.nextInt(mHeight);
                int dotR = random.nextInt(dotMaxR)%(dotMaxR - dotMinR + 1) + dotMinR;
                g.fillOval(x, y, dotR, dotR);
            }
        }
        else
        {
            //back
            g.setColor(new Color(0xEDF3F4));
            g.fillRect(0, 0, mWidth, mHeight);
            g.setColor(new Color(0xBEDBF1));
            g.drawRect(0, 0, mWidth - 1, mHeight - 1);
            
            //font
            g.setColor(new Color(0x51A1DE));
            g.setFont(new Font("Aparajita Bold Italic", Font.BOLD, 32));
            
            Random random = new Random();
            int degreeMax = 20;
            int degreeMin = -30;
            int dotMax = 14;
            int dotMin = 10;
            int dotMaxR = 13;
            int dotMinR = 3;
            
            // nextInt(14) % 5 + 10 gives 10 to 14 dots; rotation below spans -30 to 20 degrees.
            int dotCount = random.nextInt(dotMax)%(dotMax - dotMin + 1) + dotMin; 
            for (int i = 0; i < mWords.length(); i++) {
                String w = mWords.substring(i, i + 1);
                int x = 25 + i * 20;
                int y = 32; 
                int degree = random.nextInt(degreeMax - degreeMin + 1) + degreeMin; 
                RotateString(w, x, y, g, degree);
            }
            
            int[] colorRandom = {0xBD9EC2, 0x89BDE5, 0x9888A5, 0x9DDAE2};
            for (int i = 0; i < dotCount; i++) {
                int x = random.nextInt(mWidth);
                int y = random.nextInt(mHeight);
                // The text is already drawn, so recoloring inside this loop affects only the dots;
                // diameters run from 0 to 12 pixels.
                int dotR = random.nextInt(dotMaxR);
                g.setColor(new Color(colorRandom[random.nextInt(colorRandom.length)]));
                g.fillOval(x, y, dotR, dotR);
            }
        }

        g.dispose();
        
        return srcImage;
    }
    
    /**
     * The translate and rotate go to a copy of g, so the caller's transform is unchanged for the
     * next character. Each glyph is rotated about its own drawing origin, which sits one pixel
     * left of and three below (x, y).
     */
    private void RotateString(String s, int x, int y, Graphics2D g, int degree)
    {
        Graphics2D g2d = (Graphics2D)g.create();  
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.translate(x-1, y+3);//位置 
        g2d.rotate(degree*Math.PI / 180.0);  
        g2d.drawString(s, 0, 0);
        g2d.dispose();
    }

    /**
     * Always encodes the default style from genCaptchaImage() as JPEG; an IOException is logged
     * rather than thrown, and the stream is left open for the caller to close.
     */
    public void writeCaptchaImage(FileOutputStream fos) {
        BufferedImage srcImage = genCaptchaImage();
        try {
            ImageIO.write(srcImage, "jpeg", fos);
        } catch (IOException e) {
            Log.logErr("write Captcha iamge error");
        }
    }

    public BufferedImage filter(BufferedImage src) {
        double width = src.getWidth();
        double height = src.getHeight();

        Graphics2D g2 = (Graphics2D) src.getGraphics();
        // give a more blurring effect
        g2.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON));

        Random r = new Random();
        // 4 to 6 control points. x is spread evenly across the width less a 5-pixel margin on each
        // side, and y falls at random between 20% and 70% of the height. With 100 by 35 and cp =
        // 4, x = 5, 35, 65, 95 and y lies between 7 and 24.
        int cp = 4 + r.nextInt(3); // Control Point
        int[] xPoints = new int[cp];
        int[] yPoints = new int[cp];
        width -= 10.0;

        for (int i = 0; i < cp; i++) {
            xPoints[i] = (int) (5.0 + (i * width / (cp - 1)));
            yPoints[i] = (int) (height * (r.nextDouble() * 0.5 + 0.2));
        }

        // Each gap between control points yields 6 samples, so cp = 4 gives 18 points; sample j
        // uses t = j/6, so t = 1 is never taken and the curve stops one step short of the last
        // control point.
        int subsections = 6;
        int[] xPointsSpline = new int[(cp - 1) * subsections];
        int[] yPointsSpline = new int[(cp - 1) * subsections];

        for (int i = 0; i < cp - 1; i++) {
            // The first and last segments have no outer neighbour, so one is mirrored through the
            // end point, e.g. 2*5 - 35 = -25.
            double x0 = (i > 0) ? xPoints[i - 1] : 2 * xPoints[i] - xPoints[i + 1];
            double x1 = xPoints[i];
            double x2 = xPoints[i + 1];
            double x3 = ((i + 2) < cp) ? xPoints[i + 2] : 2 * xPoints[i + 1] - xPoints[i];

            double y0 = (i > 0) ? yPoints[i - 1] : 2 * yPoints[i] - yPoints[i + 1];
            double y1 = yPoints[i];
            double y2 = yPoints[i + 1];
            double y3 = ((i + 2) < cp) ? yPoints[i + 2] : 2 * yPoints[i + 1] - yPoints[i];

            for (int j = 0; j < subsections; j++) {
                xPointsSpline[i * subsections + j] = (int) catmullRomSpline(x0, x1, x2, x3,
                        (1.0 / subsections) * j);
                yPointsSpline[i * subsections + j] = (int) catmullRomSpline(y0, y1, y2, y3,
                        (1.0 / subsections) * j);
            }
        }

        // One line joins each pair of consecutive samples; new Color(i) is RGB value i, which
        // keeps every segment near black, and each stroke is 2 to 4 pixels wide.
        for (int i = 0; i < xPointsSpline.length - 1; i++) {
            g2.setColor(new Color(i));
            g2.setStroke(new BasicStroke(2.0F + 2.0F * r.nextFloat()));
            // set the random line width to add the drawing level
            g2.drawLine(xPointsSpline[i], yPointsSpline[i], xPointsSpline[i + 1], yPointsSpline[i + 1]);
        }

        return src;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setWords(String words) {
        mWords = words;
    }

    /**
     * Default 100 by 35 image when the setters are not called.
     */
    private int mWidth = 100;

    private int mHeight = 35;

    private String mWords = "";

    private Random generator = new Random();
}
