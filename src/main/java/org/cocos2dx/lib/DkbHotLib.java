package org.cocos2dx.lib;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Nạp libDKB.so "nóng": lib nằm trong filesDir (files/0/.../libDKB-arm64.so) thay cho lib trong APK.
 * Lib phải có <tên>.sig đi kèm, verify bằng khoá công khai nhúng ở đây; nếu sai hoặc thiếu
 * → không load, fallback về lib trong APK. Bản đã verify được cache về thư mục riêng (app_hotlib/).
 */
public final class DkbHotLib
{
    private static final String TAG = "DkbHotLib";

    // Khoá công khai EC, base64 X.509, dùng để verify chữ ký lib nóng.
    private static final String PUB =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEHkCzPNzMUduUp5uDYAcGGNPIxNaUu4ThF"
            + "tdFW0btKrb2U009r/Fb351hOrLqK0t0oWugPABQ9ohdV/LG/3QgSQ==";

    private static final String ABI = "arm64-v8a";
    /** Đường dẫn lib nóng, tính từ filesDir. */
    private static final String REL = "0/Resources/native/libDKB-arm64.so";

    /** Số lần mở chưa ổn tối đa của một bản trước khi bỏ qua nó, dùng lib trong APK. */
    private static final int MAX_FAILS = 3;
    /** Sau chừng này ms không crash thì coi lần mở là ổn. */
    private static final long BOOT_OK_MS = 30_000;

    private DkbHotLib() {}

    public static void load(Context context, String libraryName)
    {
        try
        {
            // Only "DKB" is hot-loaded. Any exception from the hot path falls through to the
            // packaged library.
            if ("DKB".equals(libraryName) && tryHot(context))
            {
                return;
            }
        }
        catch (Throwable ex)
        {
            Log.w(TAG, "hot lib bỏ qua", ex); // mọi lỗi → dùng lib trong APK
        }
        System.loadLibrary(libraryName);
    }

    private static boolean tryHot(final Context context) throws Exception
    {
        // Only the device's preferred 64-bit ABI is checked.
        if (Build.SUPPORTED_64_BIT_ABIS.length == 0
                || !ABI.equals(Build.SUPPORTED_64_BIT_ABIS[0]))
        {
            return false; // hotlib chỉ nhắm arm64, máy khác dùng APK
        }

        File hot = new File(context.getFilesDir(), REL);
        File sig = new File(hot.getPath() + ".sig");
        if (!hot.isFile() || !sig.isFile())
        {
            return false; // chưa có lib nóng
        }

        byte[] lib = readAll(hot);
        byte[] signature = readAll(sig);

        // Chữ ký phủ cả ABI và versionCode: lib ký cho bản APK khác sẽ không được nạp.
        long versionCode = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionCode;
        Signature ecdsa = Signature.getInstance("SHA256withECDSA");
        ecdsa.initVerify(publicKey());
        // The signed message is this prefix plus the library bytes; with version code 29 the
        // prefix is "DKBHOTLIB1|arm64-v8a|29|". The signer must produce exactly these bytes.
        ecdsa.update(("DKBHOTLIB1|" + ABI + "|" + versionCode + "|")
                .getBytes(StandardCharsets.UTF_8));
        ecdsa.update(lib);
        if (!ecdsa.verify(signature))
        {
            Log.w(TAG, "sai chữ ký, dùng lib trong APK");
            return false;
        }

        // The first 16 hex characters of the SHA-256 (8 bytes) serve as both the cache file name
        // and the crash-guard key.
        final String sha = hex(MessageDigest.getInstance("SHA-256").digest(lib)).substring(0, 16);

        // Crash-guard theo SHA: đếm số lần nạp bản này mà chưa qua mốc mở ổn
        final File guard = context.getDir("hotlib", Context.MODE_PRIVATE);
        final File boot = new File(guard, "boot");
        String state = new String(readAllOr(boot), StandardCharsets.UTF_8).trim();
        int fails = 0;
        if (state.startsWith(sha + " "))
        {
            try
            {
                // The file holds "<sha> <count>". A different SHA or an unparsable count starts
                // again at 0.
                fails = Integer.parseInt(state.substring(sha.length() + 1));
            }
            catch (NumberFormatException ignored) {}
        }
        if (fails >= MAX_FAILS)
        {
            Log.w(TAG, "lib " + sha + " lỗi " + fails + " lần khi mở, dùng lib trong APK");
            return false;
        }

        // Cache riêng (app_hotlib/libDKB-<sha>.so).
        // Ghi .tmp rồi rename → cache không bao giờ ở trạng thái nửa vời.
        File cache = new File(guard, "libDKB-" + sha + ".so");
        // An existing cache is reused only if its SHA-based name matches and its size equals the
        // verified bytes. A truncated file is rewritten, but the content is not re-hashed.
        if (!cache.isFile() || cache.length() != lib.length)
        {
            File tmp = new File(guard, "libDKB.tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try
            {
                out.write(lib);
                out.getFD().sync();
            }
            finally
            {
                out.close();
            }
            if (!tmp.renameTo(cache))
            {
                throw new IOException("rename " + cache);
            }
        }
        // Xoá mọi bản cache khác bản vừa chuẩn bị nạp
        File[] all = guard.listFiles();
        if (all != null)
        {
            for (File f : all)
            {
                // This runs after the cache is in place, so only the file about to be loaded
                // survives. "libDKB.tmp" has no "libDKB-" prefix and is kept.
                if (f.getName().startsWith("libDKB-") && !f.equals(cache))
                {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
            }
        }

        // Dấu "đang thử bản này" TRƯỚC khi nạp
        writeAll(boot, (sha + " " + (fails + 1)).getBytes(StandardCharsets.UTF_8));
        // The marker is written before loading, so a crash during or soon after the load leaves
        // the count raised. After MAX_FAILS launches without the reset, this SHA is skipped.
        System.load(cache.getAbsolutePath());
        Log.i(TAG, "đã nạp hot lib " + sha + " (" + lib.length + "B)");

        // Đủ 30s không crash → đặt lại = 0 để lỗi không tích luỹ qua các lần mở ổn
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    // This runs on the main looper. If the write fails, the raised count stays and
                    // counts as a failed launch.
                    writeAll(boot, (sha + " 0").getBytes(StandardCharsets.UTF_8));
                }
                catch (Exception ignored) {}
            }
        }, BOOT_OK_MS);
        return true;
    }

    private static PublicKey publicKey() throws Exception
    {
        byte[] key = Base64.decode(PUB, Base64.DEFAULT);
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key));
    }

    private static byte[] readAll(File f) throws Exception
    {
        InputStream in = new FileInputStream(f);
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream(
                    (int) Math.max(f.length(), 16));
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
        finally
        {
            in.close();
        }
    }

    private static byte[] readAllOr(File f)
    {
        try
        {
            return readAll(f);
        }
        catch (Exception ignored)
        {
            return new byte[0];
        }
    }

    private static void writeAll(File f, byte[] data) throws Exception
    {
        FileOutputStream out = new FileOutputStream(f);
        try
        {
            out.write(data);
        }
        finally
        {
            out.close();
        }
    }

    private static String hex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
        {
            // Masking with 0xff gives two hex digits for negative bytes too.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
