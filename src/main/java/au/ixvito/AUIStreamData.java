/*
 * Callback receiving incoming data as a list of byte-array chunks.
 */
package au.ixvito;

import java.util.List;

public interface AUIStreamData {
    void OnNewData(List<byte[]> data);
}
