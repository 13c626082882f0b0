/*
 * Holds one paint colour as separate red, green, blue and alpha ints, a packed ARGB int and an
 * opaque java.awt.Color, and applies it to single ARGB pixels. Each setter repacks argb and
 * rebuilds color, so the forms stay in step; color never carries the alpha. blend and blendSoft
 * composite the swatch over a pixel one channel at a time through the static blendMode, which
 * weights by both alphas, then divide by the combined coverage; blendSoft does this at 5%
 * strength. adjustHsb instead nudges a pixel's hue, saturation and brightness toward white or
 * toward a stronger colour, by steps scaled from alpha.
 */
package app.paint;

import java.awt.Color;

public class ColorSwatch
{
  int red;
  int green;
  int blue;
  int alpha;
  int argb;
  Color color;
  int mode;

  public ColorSwatch(int red, int green, int blue, int alpha) {
    setArgb(red, green, blue, alpha);
    this.mode = 0;
  }

  public void setRgb(int red, int green, int blue)
  {
    this.red = red;
    this.green = green;
    this.blue = blue;
    // Channels are packed without masking, so each must be 0..255; Color's constructor also
    // rejects values outside that range. setRgb keeps the current alpha.
    this.argb = (this.alpha << 24 | this.red << 16 | this.green << 8 | this.blue);
    this.color = new Color(red, green, blue);
  }

  public void setArgb(int red, int green, int blue, int alpha)
  {
    this.red = red;
    this.green = green;
    this.blue = blue;
    this.alpha = alpha;
    this.argb = (this.alpha << 24 | this.red << 16 | this.green << 8 | this.blue);
    this.color = new Color(red, green, blue);
  }

  public void setAlpha(int alpha)
  {
    this.alpha = alpha;
    this.argb = (this.alpha << 24 | this.red << 16 | this.green << 8 | this.blue);
    this.color = new Color(this.red, this.green, this.blue);
  }

  public int getRed() {
    return this.red;
  }

  public int getGreen() {
    return this.green;
  }

  public int getBlue() {
    return this.blue;
  }

  public int getAlpha() {
    return this.alpha;
  }

  public int getArgb() {
    return this.argb;
  }

  public Color getColor() {
    return this.color;
  }

  public Color getBrighter() {
    return this.color.brighter();
  }

  public Color getDarker() {
    return this.color.darker();
  }

  /**
   * Composites this swatch over pixel and returns ARGB; the output alpha is coverage / 255.
   */
  public int blend(int pixel, int flag, int blendType) {
    int result = 0;
    int srcAlpha = this.alpha;
    // Shifting and masking with 0xFF gives the alpha byte even when the pixel's sign bit is set.
    int dstAlpha = pixel >> 24 & 0xFF;
    if (flag == 1) {
      srcAlpha = this.alpha;
    }
    // coverage is the combined coverage times 255; with srcAlpha 128 and dstAlpha 255,
    // 383 * 255 - 32640 = 65025, so the output alpha is 255.
    int coverage = (srcAlpha + dstAlpha) * 255 - srcAlpha * dstAlpha; int rgb = 0;
    // For alphas in 0..255, coverage is zero only when both are zero; the colour then stays 0 and
    // no division by zero happens.
    if (coverage > 0) {
      // blend each of the red, green and blue channels
      for (int shift = 16; shift >= 0; shift -= 8) {
        int src = this.argb >> shift & 0xFF;
        int dst = pixel >> shift & 0xFF;
        // blendMode returns the channel weighted by coverage, so dividing by coverage brings it
        // back to 0..255; the mask keeps it in one byte.
        rgb |= (blendMode(src, dst, srcAlpha, dstAlpha, 1.0F, blendType, 1) * 255 / coverage & 0xFF) << shift;
      }
    }
    // This is true when coverage / 255 would equal the pixel's own alpha; adding 255 raises the
    // result by one so repeated strokes keep adding coverage.
    if ((coverage != 0) && (dstAlpha != 0) && (coverage - 255 * dstAlpha < 255) && (dstAlpha < 255))
    {
      coverage += 255;
    }
    // Example: alpha 255 over an empty pixel gives coverage 65025 and output alpha 255 with the
    // swatch colour.
    result = coverage / 255 << 24 | rgb;
    return result;
  }

  public int blendSoft(int pixel, int flag, int blendType) {
    int result = 0;
    int srcAlpha = this.alpha;
    int dstAlpha = pixel >> 24 & 0xFF;
    if (flag == 1) {
      srcAlpha = this.alpha;
    }
    float strength = 0.05F;
    // The source counts at a twentieth of its alpha. For srcAlpha 200 over dstAlpha 100 this is
    // 255 * 110 - 1000 = 27050, which is too far above 25500 for the bump below, so the output
    // alpha is 106.
    int coverage = (int)(255.0F * (srcAlpha * strength + dstAlpha)) - (int)(srcAlpha * dstAlpha * strength); int rgb = 0;
    if (coverage > 0) {
      // blend each of the red, green and blue channels
      for (int shift = 16; shift >= 0; shift -= 8) {
        int src = this.argb >> shift & 0xFF;
        int dst = pixel >> shift & 0xFF;
        rgb |= (blendMode(src, dst, srcAlpha, dstAlpha, strength, blendType, 1) * 255 / coverage & 0xFF) << shift;
      }
    }
    if ((coverage != 0) && (dstAlpha != 0) && (coverage - 255 * dstAlpha < 255) && (dstAlpha < 255))
    {
      coverage += 255;
    }
    int outAlpha = coverage / 255;

    // When the alpha would otherwise stay unchanged, it is raised by one so that repeated soft
    // strokes still build opacity. Sources below alpha 9 get no such raise.
    if ((outAlpha == dstAlpha) && (outAlpha < 255) && (srcAlpha >= 9)) {
      outAlpha++;
    }
    result = outAlpha << 24 | rgb;
    return result;
  }

  /**
   * Each case returns the blended channel times the combined alpha over 255, at most 255 * 255.
   * The (255 - dstAlpha) term gives the plain source where the destination is transparent, and the
   * alpha * strength term mixes in the blend of both. Type 0 with src 255, alpha 255 and strength
   * 1 over an empty pixel gives 65025. Types 6 and 7 use the clamped sum and difference. Types 3
   * and 4 switch formulas at 128, on dst and src respectively. Type 5 raises dst / 255 to a power
   * set by src. Other types return 255.
   */
  public static int blendMode(int src, int dst, int alpha, int dstAlpha, float strength, int blendType, int useDstAlpha) {
    int result = 255;
    // With useDstAlpha 0 the destination is weighted as fully opaque; blend and blendSoft both
    // pass 1.
    int dstWeight = useDstAlpha == 0 ? 255 : dstAlpha;
    switch (blendType) {
    case 0:
      result = (int)(dst * dstWeight * (255 - alpha * strength)) / 255 + (int)(alpha * strength * src);
      break;
    case 7:
      result = (int)((255 - dstAlpha) * alpha * strength / 255 * src + dst * (dstWeight - alpha * strength * dstWeight / 255) + alpha * strength * (dstAlpha * Math.max(dst - src, 0) / 255));
      break;
    case 6:
      result = (int)((255 - dstAlpha) * alpha * strength / 255 * src + dst * (dstWeight - alpha * strength * dstWeight / 255) + alpha * strength * (dstAlpha * Math.min(src + dst, 255) / 255));
      break;
    case 5:
      if (src < 128) {
        result = (int)((255 - dstAlpha) * alpha * strength / 255 * src + dst * (dstWeight - alpha * strength * dstWeight / 255) + alpha * strength * (dstAlpha * Math.pow((double) dst / 255, (255.0D - src) / 128.0D)));
      }
      else
        result = (int)((255 - dstAlpha) * alpha * strength / 255 * src + dst * (dstWeight - alpha * strength * dstWeight / 255) + alpha * strength * (dstAlpha * Math.pow((double) dst / 255, 128.0D / src)));
      break;
    case 4:
      if (src < 128) {
        result = (int)((255 - dstAlpha) * alpha * strength / 255 * src + dst * (dstWeight - alpha * strength * (dstWeight - 2 * src * dstAlpha / 255) / 255));
      }
      else {
        result = (int)(dst * (dstWeight + alpha * strength * (dstAlpha * (510 - 2 * src) / 255 - dstWeight) / 255) + alpha * strength * (src + dstAlpha * (src - 255) / 255));
      }
      break;
    case 3:
      if (dst < 128) {
        result = (int)((255 - dstAlpha) * alpha * strength / 255 * src + dst * (dstWeight - alpha * strength * (dstWeight - 2 * src * dstAlpha / 255) / 255));
      }
      else {
        result = (int)(dst * (dstWeight + alpha * strength * (dstAlpha * (510 - 2 * src) / 255 - dstWeight) / 255) + alpha * strength * (src + dstAlpha * (src - 255) / 255));
      }
      break;
    case 2:
      result = (int)(dst * (dstWeight + alpha * strength * (dstAlpha * (255 - src) / 255 - dstWeight) / 255) + alpha * strength * src);
      break;
    case 1:
      result = (int)((255 - dstAlpha) * alpha * strength / 255 * src + dst * (dstWeight - alpha * strength * (dstWeight - src * dstAlpha / 255) / 255));
    }

    return result;
  }

  /**
   * Direction 0 moves the pixel toward white, lowering saturation and raising brightness. Any
   * other direction raises saturation, and either darkens the pixel in proportion or, above
   * brightness 0.8, darkens it by a fixed 0.005.
   */
  public int adjustHsb(int pixel, int direction) {
    float[] hsb = new float[3];
    Color.RGBtoHSB(pixel >> 16 & 0xFF, pixel >> 8 & 0xFF, pixel & 0xFF, hsb);
    // scale is alpha / 25000 with a floor of 0.01; alpha 255 gives 0.0102.
    float scale = this.alpha / 25000.0F < 0.01F ? 0.01F : this.alpha / 25000.0F ;
    float hueStep = 0.0F;
    float saturationStep = 0.0F;
    float brightnessStep = 0.0F;
    if (direction == 0) {
      // Fully saturated colours near hues 0.16, 0.5 and 0.82 are drawn toward those hues. Here the
      // saturation formula gives zero, so the -0.01 fallback is what applies.
      if (hsb[1] == 1) {
        if ((hsb[0] < 0.18D) && (hsb[0] > 0.14D)) {
          hueStep = (0.16F - hsb[0]) * scale * 2;
        }
        else if ((hsb[0] < 0.52D) && (hsb[0] > 0.48D)) {
          hueStep = (0.5F - hsb[0]) * scale * 2;
        }
        else if ((hsb[0] < 0.84D) && (hsb[0] > 0.8D)) {
          hueStep = (0.82F - hsb[0]) * scale * 2;
        }
        saturationStep = -(1 - hsb[1]) * scale / 2;
        if (saturationStep == 0) {
          saturationStep = -0.01F;
        }
      }
      else {
        saturationStep = (0 - hsb[1]) * scale;
      }
      brightnessStep = (1 - hsb[2]) * scale;
    }
    else {
      // Bright colours near hues 0, 0.33, 0.66 and 1 are drawn toward them, and saturation rises
      // three times as fast as on darker colours.
      if (hsb[2] > 0.8D) {
        if (hsb[0] < 0.02D) {
          hueStep = (0 - hsb[0]) * scale * 2;
        }
        else if (hsb[0] > 0.98D) {
          hueStep = (1.0F - hsb[0]) * scale * 2;
        }
        else if ((hsb[0] < 0.35D) && (hsb[0] > 0.31D)) {
          hueStep = (0.33F - hsb[0]) * scale * 2;
        }
        else if ((hsb[0] < 0.68D) && (hsb[0] > 0.64D)) {
          hueStep = (0.66F - hsb[0]) * scale * 2;
        }

        brightnessStep = -0.005F;
        saturationStep = (1 - hsb[1]) * scale * 3;
      }
      else {
        saturationStep = (1 - hsb[1]) * scale;
        brightnessStep = (0 - hsb[2]) * scale;
      }
    }
    // keep every step at least 0.005 in size
    if ((saturationStep < 0.005D) && (saturationStep > 0))
      saturationStep = 0.005F;
    else if ((saturationStep < 0) && (saturationStep > -0.005D)) {
      saturationStep = -0.005F;
    }
    if ((brightnessStep < 0.005D) && (brightnessStep > 0))
      brightnessStep = 0.005F;
    else if ((brightnessStep < 0) && (brightnessStep > -0.005D)) {
      brightnessStep = -0.005F;
    }
    // Hue moves by a fixed 0.005 in the chosen direction, whatever size was computed above.
    if (hueStep > 0) {
      hueStep = 0.005F;
    }
    else if (hueStep < 0) {
      hueStep = -0.005F;
    }
    hsb[0] += hueStep;
    if (hsb[0] < 0)
      hsb[0] = 0.0F;
    else if (hsb[0] > 1) {
      hsb[0] = 1.0F;
    }
    hsb[1] += saturationStep;
    if (hsb[1] < 0)
      hsb[1] = 0.0F;
    else if (hsb[1] > 1) {
      hsb[1] = 1.0F;
    }
    hsb[2] += brightnessStep;
    if (hsb[2] > 1)
      hsb[2] = 1.0F;
    else if (hsb[2] < 0) {
      hsb[2] = 0.0F;
    }
    Color hsbColor = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
    // The pixel's alpha is kept. Each channel adds the difference back onto its old value, which
    // gives the new channel, and is masked into its byte.
    return pixel & 0xFF000000 | (pixel >> 16 & 0xFF) + (hsbColor.getRed() - (pixel >> 16 & 0xFF)) << 16 & 0xFF0000 | (pixel >> 8 & 0xFF) + (hsbColor.getGreen() - (pixel >> 8 & 0xFF)) << 8 & 0xFF00 | (pixel & 0xFF) + (hsbColor.getBlue() - (pixel & 0xFF)) & 0xFF;
  }
}
