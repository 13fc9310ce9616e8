/*
 * Base for the MQTT services, providing two ways to turn a packet into a payload. serializePacket
 * produces text of the form type code, current time, a bar, then the JSON body; compressTemplate
 * gzips the JSON of a template. The shared Gson writes only fields marked with @Expose.
 */
package com.lorvino.mportal;

import android.app.Service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorvino.pkt.RequestTemplateHB;
import com.lorvino.pkt.mqtt.request.RequestBasePacket;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * Provides common gson serialization methods.
 */
public abstract class BaseService extends Service {
  protected Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
  /**
   * Time of day to the millisecond with no separators, for example 09:05:07.123 becomes 090507123.
   */
  private SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmssSSS", Locale.ENGLISH);

  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);

  public String serializePacket(RequestBasePacket packet) {
    Date now = new Date();
    String data = gson.toJson(packet);

    String type = packet.getDataType().getCode();
    // For a type code X at 09:05:07.123 this yields X090507123|{...}; the receiver can split the
    // header from the body at the first bar.
    return type + timeFormat.format(now) + "|" + data;

  }

  public byte[] compressTemplate(RequestTemplateHB trmsg) {
    byte[] compressed = new byte[] {};
    try {
      String content = gson.toJson(trmsg);
      // Encodes with the platform default charset.
      byte[] data = content.getBytes();
      ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
      GZIPOutputStream zip = new GZIPOutputStream(bos);
      zip.write(data);
      zip.finish();// 使用deflater 的時候呼叫,結束壓縮
      zip.close();
      compressed = bos.toByteArray();

    } catch (Exception e) {
      e.printStackTrace();
    }
    // On any failure the empty array created above is returned instead of null.
    return compressed;
  }

}
