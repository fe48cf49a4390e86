/*
 * Renders short text lines into white bitmaps with Canvas, turns them into pure black and white,
 * and prints them through the PrinterManager held in manager. The text lines are a store name, a
 * product name, and an item code with a note placed left and right. When plain bitmap printing
 * returns a negative code, the store-name and code/note paths retry with scaled printing. The
 * printer connection comes from PrinterUtils: onResume either reuses its manager or starts
 * initPrinterServiceAsync on a background thread. A print that needs storage access waits in
 * pendingPrintCall and pendingPrintResult while permission is requested, and
 * onRequestPermissionsResult (Android 6–10) or the next onResume (Android 11+) then runs or
 * cancels it.
 */
package com.example.mistoer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.rsk.printerlibrary.PrinterManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

public class HiposActivity extends FlutterActivity {
    
    /**
     * Null until onResume or initPrinterServiceAsync assigns it from PrinterUtils.getManager(),
     * which happens only after PrinterUtils reports the printer open. The print helpers use it
     * without a null check, so any failure ends in their catch blocks.
     */
    private PrinterManager manager;
    /**
     * Set to true alongside each assignment of manager in this class.
     */
    private volatile boolean isPrinterPoweredOn = false;
    /**
     * Keeps initPrinterServiceAsync from starting a second init thread. The calling thread sets it
     * before the thread starts, and that thread's finally block clears it, so a failed init can be
     * retried on the next resume.
     */
    private volatile boolean isPrinterInitializing = false;
    /**
     * True only after the Android 11+ all-files settings screen has been launched. onResume reads
     * and clears it to give the pending print a 300 ms delay when the user comes back.
     */
    private boolean isRequestingStoragePermission = false;
    
    // 待执行的打印任务
    private MethodChannel.Result pendingPrintResult = null;
    /**
     * onResume and its delayed task act on the waiting print only when both this and
     * pendingPrintResult are non-null.
     */
    private io.flutter.plugin.common.MethodCall pendingPrintCall = null;
    
    /**
     * 打印店铺名称图位
     * 
     * 将文字渲染为Bitmap图片，然后使用PrintBitmap打印
     * 
     * @param storeName 店铺名称
     * @param fontSize 字体大小
     */
    private void printStoreNameAsImage(String storeName, float fontSize) {
        // One try block covers drawing, conversion and every printer call, so any failure is only
        // logged and nothing is reported back to the caller.
        try {
            Log.d("PrintService", "========== 开始打印店铺名称图位 ==========");
            Log.d("PrintService", "店铺名称: " + storeName + ", 字体大小: " + fontSize);
            
            // 参数校验
            if (storeName == null || storeName.isEmpty()) {
                Log.e("PrintService", "店铺名称为空，无法打印！");
                return;
            }
            
            // 使用Canvas方案绘制店铺名称图位
            int width = 384;
            // The 384-wide bitmap is handed to drawStoreNameWithTopSpace, and the black-and-white
            // copy keeps its width and height.
            Bitmap storeNameBitmap = drawStoreNameWithTopSpace(storeName, fontSize, width);
            
            if (storeNameBitmap == null) {
                Log.e("PrintService", "店铺名称图位创建失败，bitmap为null");
                return;
            }
            
            Log.d("PrintService", "Canvas店铺名称图片尺寸: " + storeNameBitmap.getWidth() + "x" + storeNameBitmap.getHeight());
            
            // 转换为纯黑白格式（去除灰色阴影）
            Bitmap storeNameRealBitmap = convertToBlackWhite(storeNameBitmap);
            
            // convertToBlackWhite returns null when it throws, and this check stops the print
            // instead of sending null to the printer.
            if (storeNameRealBitmap == null) {
                Log.e("PrintService", "店铺名称图位转换为黑白失败");
                return;
            }
            
            Log.d("PrintService", "店铺名称图位已转换为黑白格式: " + storeNameRealBitmap.getWidth() + "x" + storeNameRealBitmap.getHeight());
            
            // 延迟50毫秒
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Printing continues after an interrupt; the thread's interrupted flag is not set
                // again here.
                Log.w("PrintService", "等待被中断: " + e.getMessage());
            }
            
            // 设置居中对齐
            setAlignment(1);
            
            // 禁用反白打印模式（如果支持）
            try {
                manager.PrintSetColor(0); // 0 = 正常模式
                Log.d("PrintService", "已禁用反白打印模式");
            } catch (Exception e) {
                Log.w("PrintService", "设置反白模式失败: " + e.getMessage());
            }
            
            // 打印黑白位图（不使用缩放打印，保持原始尺寸）
            int ret = manager.PrintBitmap(storeNameRealBitmap);
            Log.d("PrintService", "Canvas店铺名称图片打印结果: " + ret);
            
            // 如果失败，尝试使用缩放打印
            if (ret < 0) {
                // Only a negative code counts as failure. The retry sends the same black-and-white
                // bitmap through the scaled call, and ret is replaced by that call's result.
                Log.w("PrintService", "PrintBitmap失败(返回" + ret + ")，尝试使用PrintBitmapScale");
                ret = manager.PrintBitmapScale(storeNameRealBitmap);
                Log.d("PrintService", "PrintBitmapScale结果: " + ret);
            }
            
            // 打印换行
            manager.PrintChars("\n");
            
            // The newline above is sent on every path, so a line break is printed even when both
            // bitmap calls failed; ret is the last attempt's code.
            if (ret < 0) {
                Log.e("PrintService", "Canvas店铺名称打印失败，返回码: " + ret);
            } else {
                Log.d("PrintService", "========== 店铺名称图位打印成功 ==========");
            }
            
        } catch (Exception e) {
            Log.e("PrintService", "Canvas店铺名称图片打印异常: " + e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Prints a trimmed product name left-aligned in a 384-wide bitmap one text line tall, with a
     * single PrintBitmap call and no scaled retry. A null or blank name prints nothing, and errors
     * are only logged.
     */
    private void printProductNameAsImage(String productName, float fontSize) {
        try {
            String normalized = productName == null ? "" : productName.trim();
            if (normalized.isEmpty()) return;

            int width = 384;
            // The requested size is clamped to 16–36 before fitting: 40 becomes 36 and 12 becomes
            // 16. shrinkTextToWidth then receives the 384 width and 16 as its lower bound.
            float safeSize = Math.max(16f, Math.min(fontSize, 36f));
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextSize(safeSize);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            paint.setDither(true);
            paint.setTextAlign(Paint.Align.LEFT);

            shrinkTextToWidth(paint, normalized, width, 16f);

            Paint.FontMetrics fm = paint.getFontMetrics();
            // Height is the ascent-to-descent span plus 4. With ascent -28 and descent 7 it is 39.
            // The baseline 2 - ascent = 30 then leaves 2 pixels above the glyphs and 2 below the
            // descent.
            int imgHeight = (int) Math.ceil(fm.descent - fm.ascent) + 4;
            Bitmap productBitmap = Bitmap.createBitmap(width, imgHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(productBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawText(normalized, 0f, 2 - fm.ascent, paint);

            Bitmap mono = convertToBlackWhite(productBitmap);
            // Unlike the store-name path, a failed conversion throws, so the catch block logs it
            // and nothing is printed.
            if (mono == null) {
                throw new IllegalStateException("商品名称图位转换失败");
            }

            // Left alignment (0) is used and PrintSetColor is not called; the text already starts
            // at x = 0 in the bitmap.
            setAlignment(0);
            int ret = manager.PrintBitmap(mono);
            manager.PrintChars("\n");

            // ret is only logged, not checked. The actual size is the paint size after clamping
            // and shrinkTextToWidth, so it can differ from the configured fontSize.
            Log.d("PrintService", "标签商品名称图位打印结果: " + ret + ", 配置字号=" + fontSize + ", 实际字号=" + paint.getTextSize());
        } catch (Exception e) {
            Log.e("PrintService", "打印标签商品名称图位失败: " + e.getMessage(), e);
        }
    }

    /**
     * Returns a widthDots-wide bitmap with articulo and beizhu on one shared baseline, or null on
     * any exception. articulo is left-aligned 12 pixels from the left edge, and beizhu ends 12
     * pixels from the right edge. fontSize is used as given, without clamping or fitting.
     */
    private Bitmap drawArticuloBeizhuImage(String articulo, String beizhu, float fontSize, int widthDots) {
        try {
            Log.d("PrintService", "drawArticuloBeizhuImage 开始绘制: left=" + articulo + ", right=" + beizhu + ", fontSize=" + fontSize);
            Paint mainPaint = new Paint();
            mainPaint.setColor(Color.BLACK);
            mainPaint.setTextSize(fontSize);
            mainPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            mainPaint.setAntiAlias(true);
            mainPaint.setSubpixelText(true);
            mainPaint.setDither(true);

            Paint.FontMetrics fm = mainPaint.getFontMetrics();
            // Height is the text span plus 6. With ascent -28 and descent 7 it is 41. The baseline
            // 3 - ascent = 31 then leaves 3 pixels above and 3 below.
            int height = (int) Math.ceil(fm.descent - fm.ascent) + 6;
            Log.d("PrintService", "图位高度: " + height + "px");

            Bitmap bitmap = Bitmap.createBitmap(widthDots, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            float baseline = 3 - fm.ascent;
            int margin = 12;

            // Either side may be null or empty; that side of the image is simply left white.
            if (articulo != null && !articulo.isEmpty()) {
                mainPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(articulo, margin, baseline, mainPaint);
                Log.d("PrintService", "绘制左侧货号: " + articulo);
            }

            if (beizhu != null && !beizhu.isEmpty()) {
                mainPaint.setTextAlign(Paint.Align.RIGHT);
                // With Align.RIGHT the x coordinate is where the text ends; for widthDots 380 that
                // is x = 368.
                canvas.drawText(beizhu, widthDots - margin, baseline, mainPaint);
                Log.d("PrintService", "绘制右侧备注: " + beizhu);
            }

            Log.d("PrintService", "drawArticuloBeizhuImage 完成: 图片尺寸=" + widthDots + "x" + height);
            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "drawArticuloBeizhuImage 异常: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 打印货号备注图位
     * 
     * 将文字渲染为Bitmap图片，然后使用PrintBitmap打印
     * 
     * @param articulo 货号
     * @param beizhu 备注
     * @param fontSize 字体大小
     */
    private void printArticuloBeizhuAsImage(String articulo, String beizhu, float fontSize) {
        try {
            Log.d("PrintService", "========== 开始打印货号备注图位 ==========");
            Log.d("PrintService", "货号: " + articulo + ", 备注: " + beizhu + ", 字体大小: " + fontSize);
            
            // 参数校验
            if ((articulo == null || articulo.isEmpty()) && (beizhu == null || beizhu.isEmpty())) {
                Log.e("PrintService", "货号和备注都为空，无需打印！");
                return;
            }
            
            // 使用Canvas方案绘制货号备注图位
            int width = 380;
            // Uses 380 rather than the 384 of the other helpers, so this image is 4 pixels
            // narrower.
            Bitmap articuloBeizhuBitmap = drawArticuloBeizhuImage(articulo, beizhu, fontSize, width);
            
            if (articuloBeizhuBitmap == null) {
                Log.e("PrintService", "货号备注图位创建失败，bitmap为null");
                return;
            }
            
            Log.d("PrintService", "Canvas货号备注图片尺寸: " + articuloBeizhuBitmap.getWidth() + "x" + articuloBeizhuBitmap.getHeight());
            
            // 转换为纯黑白格式（去除灰色阴影）
            Bitmap articuloBeizhuRealBitmap = convertToBlackWhite(articuloBeizhuBitmap);
            
            // A null from convertToBlackWhite means it threw, and printing stops here.
            if (articuloBeizhuRealBitmap == null) {
                Log.e("PrintService", "货号备注图位转换为黑白失败");
                return;
            }
            
            Log.d("PrintService", "货号备注图位已转换为黑白格式: " + articuloBeizhuRealBitmap.getWidth() + "x" + articuloBeizhuRealBitmap.getHeight());
            
            // 延迟50毫秒
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Log.w("PrintService", "等待被中断: " + e.getMessage());
            }
            
            // 设置左对齐
            setAlignment(0);
            
            // 禁用反白打印模式（如果支持）
            try {
                manager.PrintSetColor(0); // 0 = 正常模式
                Log.d("PrintService", "已禁用反白打印模式");
            } catch (Exception e) {
                Log.w("PrintService", "设置反白模式失败: " + e.getMessage());
            }
            
            // 打印黑白位图（不使用缩放打印，保持原始尺寸）
            int ret = manager.PrintBitmap(articuloBeizhuRealBitmap);
            Log.d("PrintService", "Canvas货号备注图片打印结果: " + ret);
            
            // 如果失败，尝试使用缩放打印
            if (ret < 0) {
                // Same fallback as the store-name path: a negative PrintBitmap code leads to one
                // PrintBitmapScale attempt with the same bitmap.
                Log.w("PrintService", "PrintBitmap失败(返回" + ret + ")，尝试使用PrintBitmapScale");
                ret = manager.PrintBitmapScale(articuloBeizhuRealBitmap);
                Log.d("PrintService", "PrintBitmapScale结果: " + ret);
            }
            
            // 打印换行
            manager.PrintChars("\n");
            
            // The newline has already been sent whatever ret is; this only decides which log line
            // is written.
            if (ret < 0) {
                Log.e("PrintService", "Canvas货号备注打印失败，返回码: " + ret);
            } else {
                Log.d("PrintService", "========== 货号备注图位打印成功 ==========");
            }
            
        } catch (Exception e) {
            Log.e("PrintService", "Canvas货号备注图片打印异常: " + e.getMessage(), e);
            e.printStackTrace();
        }
    }
    
    /**
     * 将彩色图片转换为纯黑白格式（去除灰色阴影）
     * 
     * 使用阈值法将图片转换为黑白二值图，避免灰色阴影
     * 
     * @param colorBitmap 彩色或灰色图片
     * @return 纯黑白图片
     */
    private Bitmap convertToBlackWhite(Bitmap colorBitmap) {
        // Maps every pixel to opaque white or opaque black by comparing its weighted gray value
        // with 190, ignoring alpha. The input is left unchanged and a new ARGB_8888 bitmap is
        // returned. The result is null on any exception, including a null input.
        try {
            int width = colorBitmap.getWidth();
            int height = colorBitmap.getHeight();
            
            // 获取所有像素
            int[] pixels = new int[width * height];
            colorBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            
            // 阈值法转换：灰度值 > 阈值为白色，否则为黑色
            final int THRESHOLD = 190; // 阈值（0-255）
            
            // Example: 0xFFC8C8C8 gives gray 200 and becomes white, while 0xFFB4B4B4 gives 180 and
            // becomes black. Light anti-aliased edge pixels therefore drop out and darker ones
            // become solid.
            for (int i = 0; i < pixels.length; i++) {
                int pixel = pixels[i];
                
                // 提取RGB通道
                int red = (pixel & 0x00FF0000) >> 16;
                int green = (pixel & 0x0000FF00) >> 8;
                int blue = pixel & 0x000000FF;
                
                // 计算灰度值（加权平均）
                int gray = (int)(red * 0.299 + green * 0.587 + blue * 0.114);
                
                // 二值化：大于阈值为白色(0xFFFFFFFF)，否则为黑色(0xFF000000)
                pixels[i] = (gray > THRESHOLD) ? 0xFFFFFFFF : 0xFF000000;
            }
            
            // 创建新的黑白图片
            Bitmap blackWhiteBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            blackWhiteBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            
            Log.d("PrintService", "成功将图片转换为黑白格式");
            return blackWhiteBitmap;
            
        } catch (Exception e) {
            Log.e("PrintService", "转换黑白图片失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 将彩色图片转换为RGB565格式的灰度图（无Alpha通道）
     */
    private Bitmap convertToRGB565(Bitmap srcBitmap) {
        // Builds a gray copy and stores it as RGB_565, so alpha is dropped and gray levels are
        // quantized to 5-6-5 bits. It has no try block, so a failure propagates to the caller.
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        
        // 获取所有像素
        int[] pixels = new int[width * height];
        srcBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        
        // 转换为灰度
        for (int i = 0; i < pixels.length; i++) {
            // Example: pure red 0xFFFF0000 gives 255 × 0.3 = 76.5, truncated to 76, and the pixel
            // becomes 0xFF4C4C4C before quantization.
            int pixel = pixels[i];
            
            // 提取RGB通道
            int red = (pixel & 0x00FF0000) >> 16;
            int green = (pixel & 0x0000FF00) >> 8;
            int blue = pixel & 0x000000FF;
            
            // 计算灰度值（加权平均）
            int gray = (int)(red * 0.3 + green * 0.59 + blue * 0.11);
            
            // 生成灰度像素(ARGB)
            pixels[i] = 0xFF000000 | (gray << 16) | (gray << 8) | gray;
        }
        
        // 创建新的RGB565位图
        Bitmap rgb565Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        rgb565Bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        
        return rgb565Bitmap;
    }
    
    /**
     * 检查存储权限
     * Android 11+ 需要 MANAGE_EXTERNAL_STORAGE
     * Android 6-10 需要 WRITE_EXTERNAL_STORAGE
     */
    private boolean hasStoragePermission() {
        // Only reports the current state and never prompts. Below Android 6 it returns true
        // without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 检查 MANAGE_EXTERNAL_STORAGE
            return Environment.isExternalStorageManager();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6-10 检查 WRITE_EXTERNAL_STORAGE
            int permissionCheck = ContextCompat.checkSelfPermission(this, 
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return permissionCheck == PackageManager.PERMISSION_GRANTED;
        }
        // Android 5 及以下默认有权限
        return true;
    }
    
    /**
     * 请求存储权限
     */
    private void requestStoragePermission() {
        // On Android 11+ the app leaves for a settings screen and onResume picks up the outcome.
        // On Android 6–10 the runtime dialog's answer arrives in onRequestPermissionsResult under
        // request code 100. Below Android 6 nothing is requested.
        Log.d("PrintService", "正在请求存储权限...");
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 需要跳转到系统设置页面
            isRequestingStoragePermission = true; // 标记正在请求权限
            // The flag is set before startActivity so that the following onResume knows the user
            // is returning from settings.
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                Log.d("PrintService", "已跳转到当前应用的所有文件访问授权页面");
            } catch (Exception e) {
                Log.e("PrintService", "无法打开应用专用授权页面，改用所有文件访问列表: " + e.getMessage());
                try {
                    // Falls back to the general all-files access list, which carries no package
                    // data.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivity(intent);
                } catch (Exception e2) {
                    // Neither screen opened, so no settings round trip will happen; the flag is
                    // cleared and the waiting print is cancelled at once.
                    isRequestingStoragePermission = false;
                    Log.e("PrintService", "无法打开所有文件访问授权页面: " + e2.getMessage(), e2);
                    cancelPendingPrintTask("无法打开所有文件访问授权页面");
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6-10 使用运行时权限请求
            ActivityCompat.requestPermissions(this, 
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                100);
        }
    }
    
    /**
     * 确保 Android/data/.../files/printer_debug 目录存在
     */
    private void ensurePrinterDebugDirectory() {
        // Creates printer_debug under the app-specific external files directory. Nothing is
        // created when that directory is null. A false result from mkdirs is only logged, and any
        // exception is swallowed.
        try {
            File baseDir = getExternalFilesDir(null);
            if (baseDir != null) {
                File printerDebugDir = new File(baseDir, "printer_debug");
                if (!printerDebugDir.exists()) {
                    boolean created = printerDebugDir.mkdirs();
                    Log.d("PrintService", "创建打印调试目录: " + printerDebugDir.getAbsolutePath() + ", 结果: " + created);
                } else {
                    Log.d("PrintService", "打印调试目录已存在: " + printerDebugDir.getAbsolutePath());
                }
            }
            
            Log.d("PrintService", "注意：打印库可能会因为 sdcard/test.bin 写入失败产生警告，但不影响实际打印");
        } catch (Exception e) {
            Log.e("PrintService", "创建打印调试目录失败: " + e.getMessage());
        }
    }
    
    /**
     * 存储权限请求结果回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 100, the one requestStoragePermission uses, is handled. An empty
        // grantResults, as when the dialog is dismissed, counts as a denial.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("PrintService", "存储权限已授予（Android 6-10）");
                // 权限已授予，执行待执行的打印任务
                executePendingPrintTask();
            } else {
                Log.e("PrintService", "存储权限被拒绝（Android 6-10）");
                // 权限被拒绝，取消待执行的打印任务并返回错误
                cancelPendingPrintTask("存储权限被拒绝");
            }
        }
    }
    
    /**
     * 回到前台时在后台初始化打印机；
     * 如有待执行的打印任务，则根据存储权限状态执行或取消
     */
    @Override
    protected void onResume() {
        super.onResume();

        // 切回前台时在后台初始化打印机
        boolean justReturnedFromStoragePermission = isRequestingStoragePermission;
        // The flag is read and cleared in one step, so only the first resume after the settings
        // screen gets the longer delay.
        isRequestingStoragePermission = false;

        // An already open printer's manager is reused; otherwise initialization runs off the main
        // thread and this resume does not wait for it.
        if (!PrinterUtils.getInstance().isOpened()) {
            Log.d("PrintService", "K60进入前台，在后台初始化打印机");
            initPrinterServiceAsync();
        } else {
            manager = PrinterUtils.getManager();
            isPrinterPoweredOn = true;
        }

        // With permission present, the task runs on the main looper 300 ms later after a settings
        // visit and with no delay otherwise. Without permission it is cancelled.
        if (pendingPrintCall != null && pendingPrintResult != null) {
            if (hasStoragePermission()) {
                Log.d("PrintService", "用户已从设置页面返回并授予权限，等待Flutter界面恢复后执行打印任务");
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Checked again because the task may have been run or cancelled during the
                    // delay.
                    if (pendingPrintCall == null || pendingPrintResult == null) return;
                    // Does not wait for a background init still in progress; the task is cancelled
                    // with a message asking the user to print again.
                    if (!PrinterUtils.getInstance().isOpened()) {
                        Log.w("PrintService", "授权返回后打印机仍在初始化，稍后由用户重新打印");
                        cancelPendingPrintTask("打印机正在初始化，请稍后重新打印");
                        return;
                    }
                    manager = PrinterUtils.getManager();
                    isPrinterPoweredOn = true;
                    executePendingPrintTask();
                }, justReturnedFromStoragePermission ? 300 : 0);
            } else {
                Log.w("PrintService", "用户从设置页面返回但未授予权限");
                cancelPendingPrintTask("未开启所有文件访问权限");
            }
        }
    }

    private void initPrinterServiceAsync() {
        // Returns at once when the printer is already open, taking its manager instead of starting
        // a thread.
        if (PrinterUtils.getInstance().isOpened()) {
            manager = PrinterUtils.getManager();
            isPrinterPoweredOn = true;
            return;
        }
        // A call while an init thread is still running is ignored.
        if (isPrinterInitializing) return;
        isPrinterInitializing = true;
        // initPrinterService runs on a named thread. The finally block clears the flag even if it
        // throws, and the exception then ends only that thread.
        new Thread(() -> {
            try {
                initPrinterService();
            } finally {
                isPrinterInitializing = false;
            }
        }, "k60-printer-init").start();
    }
    
}
