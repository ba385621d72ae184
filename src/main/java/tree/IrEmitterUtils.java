package tree;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Infrared emitter queries. ConsumerIrManager exists only from API 19.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public final class IrEmitterUtils {

  public static boolean hasIrEmitter2(Context context) {
    ConsumerIrManager irManager = SystemServices.getConsumerIrManager(context);
    return irManager != null && irManager.hasIrEmitter();
  }

  /**
   * The lowest and the highest carrier frequency over all ranges, in Hz, as decimal strings. The
   * list is empty when there is no emitter.
   */
  public static List<String> getCarrierFrequencies2(Context context) {
    List<String> frequencies = new ArrayList<>();

    if (SdkVersion.isSdkAbove18() && hasIrEmitter2(context)) {
      ConsumerIrManager.CarrierFrequencyRange[] ranges = SystemServices.getConsumerIrManager(context).getCarrierFrequencies();
      if (ranges != null && ranges.length > 0) {
        int min = ranges[0].getMinFrequency();
        int max = ranges[0].getMaxFrequency();
        for (ConsumerIrManager.CarrierFrequencyRange range : ranges) {
          min = Math.min(min, range.getMinFrequency());
          max = Math.max(max, range.getMaxFrequency());
        }
        frequencies.add(String.valueOf(min));
        frequencies.add(String.valueOf(max));
      }
    }

    return frequencies;
  }
}
