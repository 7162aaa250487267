/*
 * Copies plain text to the system clipboard and reads the first item of the primary clip back as a
 * string. readItemText turns an item into text by trying, in order, its text, the content behind
 * its URI read as UTF-8, the URI string itself, its intent as an intent-scheme URI, and finally an
 * empty string. getClipboardText passes the first item of the primary clip through that chain and
 * returns an empty string when there is no clipboard service or no clip.
 */
package com.dorvetia.main;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import unnamed.Logger;

abstract class ClipboardHelper {

   private static CharSequence readItemText(Context context, ClipData.Item item) {
      CharSequence text = item.getText();
      if (text != null) {
         return text;
      }

      Uri uri = item.getUri();
      if (uri != null) {
         AssetFileDescriptor assetFileDescriptor = null;
         // If this Item has a URI value, try using that.
         try {
            assetFileDescriptor = context
                  .getContentResolver()
                  .openTypedAssetFileDescriptor(uri, "text/*", null);
         } catch (FileNotFoundException e) {
            Logger.e(e);
         }

         // If opening the typed descriptor failed, the exception was logged and the descriptor
         // stayed null, so the code skips the stream and returns the URI string below.
         if (assetFileDescriptor != null) {
            // Ignore the mime type for the asset, and read from it as a stream.
            try (
                FileInputStream fileInputStream = assetFileDescriptor.createInputStream()
            ) {
               Reader reader = new InputStreamReader(fileInputStream, StandardCharsets.UTF_8);
               StringBuilder builder = new StringBuilder(128);
               char[] buffer = new char[8192];
               // read returns -1 at end of stream, so the loop stops on any count not above zero;
               // the builder grows past its initial 128 characters as needed.
               for (int len; (len = reader.read(buffer)) > 0; ) {
                  builder.append(buffer, 0, len);
               }
               return builder.toString();
            } catch (FileNotFoundException e) {
               // This case falls through to returning the URI string, while any other IOException
               // returns the exception's own text as the result.
               Logger.d("File not found exception in method coerceToText %s", e.getMessage());
            } catch (IOException e) {
               Logger.d("ClippedData :  Failure loading text %s", e.getMessage());
               return e.toString();
            }
         }
         // If we couldn't open the URI, return it as-is.
         return uri.toString();
      }

      Intent intent = item.getIntent();
      if (intent != null) {
         return intent.toUri(Intent.URI_INTENT_SCHEME);
      }

      return "";
   }

   /**
    * The label comes from the clipboard_message resource. Any exception is logged and swallowed,
    * so callers get no failure signal, and a null clipboard service silently skips setting the
    * clip.
    */
   static void copyToClipboard(Context context, String text) {
      try {
         ClipboardManager clipboard = (ClipboardManager) context
            .getSystemService(Context.CLIPBOARD_SERVICE);
         ClipData clipData = ClipData.newPlainText(
            context.getResources().getString(R.string.clipboard_message),
            text
         );

         if (clipboard != null) {
            clipboard.setPrimaryClip(clipData);
         }
      } catch (Exception e) {
         Logger.d("Error in copyToClipboard : %s", e.getMessage());
      }
   }

   static String getClipboardText(Context context) {
      ClipboardManager clipboard = (ClipboardManager) context
         .getSystemService(Context.CLIPBOARD_SERVICE);
      ClipData clip = null;
      if (clipboard != null) {
         clip = clipboard.getPrimaryClip();
      }

      String clipboardText = "";

      if (clip != null) {
         // Only item 0 is read, so a clip holding several items yields just the first one's text.
         ClipData.Item item = clip.getItemAt(0);
         clipboardText = readItemText(context, item).toString();
      }

      return clipboardText;
   }
}
