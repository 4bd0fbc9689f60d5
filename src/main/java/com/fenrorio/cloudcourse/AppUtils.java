/*
 * Shared static state and helpers: global user and version beans that any code can read or
 * reassign, a ZXing QR code bitmap builder and a Gson JSON parser.
 */
package com.fenrorio.cloudcourse;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.fenrorio.cloudcourse.webrtc.entity.UserInfoBean;
import com.fenrorio.cloudcourse.webrtc.entity.VersionBean;

import java.util.HashMap;
import java.util.Map;

public class AppUtils {
    public static String checkVersionTag = "CHECK_VERSION";
    public static UserInfoBean userInfo = new UserInfoBean();
    public static VersionBean versionInfo = new VersionBean();
    //生成二维码方法
    public static Bitmap createQrBitmap(String content, int widthPix, int heightPix) {
        // Encodes the content as UTF-8 into a widthPix by heightPix bit matrix, copies it into a
        // row-major pixel array and wraps that in a bitmap; returns null if encoding throws.
        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, String> hst = new HashMap<>();
        hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
        try {
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix,hst);
            // Each pixel sits at index y * widthPix + x, so in a 200-pixel-wide code, pixel (3, 2)
            // lands at 403.
            int[] pixels = new int[widthPix * heightPix];
            // 下面这里按照二维码的算法，逐个生成二维码的图片，　
            // 两个for循环是图片横列扫描的结果
            for (int y = 0; y < heightPix; y++) {
                for (int x = 0; x < widthPix; x++) {
                    if (matrix.get(x, y)) {
                        // RGB_565 has no alpha channel, so 0x00000000 is drawn as black for set
                        // modules, and clear modules become white.
                        pixels[y * widthPix + x] = 0x00000000;
                    } else {
                        pixels[y * widthPix + x] = 0xffffffff;
                    }
                }
            }
            // 生成二维码图片的格式
            return Bitmap.createBitmap(pixels, 0, widthPix, widthPix, heightPix, Bitmap.Config.RGB_565);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    public static <T> T fromJson(String json, Class<T> classOfT){
        Gson gson = new Gson();
        return gson.fromJson(json, classOfT);
    }
}
