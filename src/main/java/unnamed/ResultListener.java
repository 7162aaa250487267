/*
 * Callback with separate success and failure methods, each given a ResultData.
 */
package unnamed;

public interface ResultListener {
   void onSuccess(ResultData tokenResult);

   void onFailure(ResultData error);
}
