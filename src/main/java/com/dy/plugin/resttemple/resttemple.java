/*
 * Cordova plugin that maps JavaScript sub-commands onto the static REST helpers in RestTest. Only
 * the action "coolMethod" is handled. The first argument must be an array holding the sub-command
 * name at index 0 and, for most commands, a serial number or uuid at index 1. Each command runs on
 * Cordova's thread pool, so execute returns at once and the answer arrives later through
 * sendResult, which maps null or empty text to an error callback.
 */
package com.dy.plugin.resttemple;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class resttemple extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

      System.out.println("========================"+action+"======================="+args.toString());

      if (action.equals("coolMethod")) {

        // Throws JSONException to Cordova if args[0] is not an array or lacks index 0.
        String method=args.getJSONArray(0).getString(0);

        if("getsnbyid".equals(method)){

          final String barcode=args.getJSONArray(0).getString(1);

          // Network calls block, so they run off the calling thread; the callback context is
          // captured for the async reply.
          cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {

            String res = RestTest.getmac(barcode);
              System.out.println(res);
              try {
                // getmac returns the raw body, so flag and result are checked here.
                JSONObject obj=new JSONObject(res);
                if (obj.getString("flag").equals("0000")) {
                  JSONArray array=obj.getJSONArray("result");
                  // The first device's mac is uppercased and split into pairs, e.g. "a1b2c3d4e5f6"
                  // becomes "A1:B2:C3:D4:E5:F6"; a value shorter than 12 characters throws and
                  // ends in the error callback.
                  if (array.length() > 0) {
                      //mac地址
                      String str=array.getJSONObject(0).getString("mac").toUpperCase();
                      //获得锁的mac地址
                      String macadd=str.substring(0, 2)+":"+str.substring(2, 4)+":"+str.substring(4,6)+":"+str.substring(6, 8)+":"+str.substring(8,10)+":"+str.substring(10,12);

                      sendResult(macadd,callbackContext);
                      // Returns early so the error callback below is not also sent.
                      return;
                  }
                  
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
              //未取得mac地址时回传错误
              sendResult(null,callbackContext);
            }
          });
        }else if("openlock".equals(method)){

          final String barcode=args.getJSONArray(0).getString(1);

          cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
              // Always opens with method 1.
              String res=RestTest.openlock(barcode,1);
              sendResult(res,callbackContext);
            }
          });
         
        }else if("getuuid".equals(method)){

          final String barcode=args.getJSONArray(0).getString(1);

          cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
              // The "getuuid" command sets a uuid through setuuid, while "getuuid1" reads it.
              String res=RestTest.setuuid(barcode);
              sendResult(res,callbackContext);
            }
          });
          
        }else if("getuuid1".equals(method)){

            final String barcode=args.getJSONArray(0).getString(1);

            cordova.getThreadPool().execute(new Runnable() {
               @Override
               public void run() {
                   // getuuidbysn returns "" when nothing is found, which sendResult reports as an
                   // error.
                   String res=RestTest.getuuidbysn(barcode);
                   sendResult(res,callbackContext);
               }
            });

         }else if("closelock".equals(method)){

           final String barcode=args.getJSONArray(0).getString(1);

           cordova.getThreadPool().execute(new Runnable() {
             @Override
             public void run() {
               String res=RestTest.closelock(barcode);
               sendResult(res,callbackContext);
             }
           });
          
        }else if("getallbike".equals(method)){

          cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
              String res=RestTest.getallbike();
              sendResult(res,callbackContext);
            }
          });
          
        }else if("getguiji".equals(method)){

          final String barcode=args.getJSONArray(0).getString(1);

          cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
              // The argument is a uuid, and the reply is the JSON array of every track point
              // across all pages.
              String res=RestTest.getgpsbyuuid(barcode);
              sendResult(res,callbackContext);
            }
          });
          
        }else if("getlockstatusbysn".equals(method)){

            final String barcode=args.getJSONArray(0).getString(1);

            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {

                    // Reuses the same device lookup as getsnbyid but returns the first device's
                    // "lockStatus" field instead.
                    String res = RestTest.getmac(barcode);
                    System.out.println(res);
                    try {
                        JSONObject obj=new JSONObject(res);
                        if (obj.getString("flag").equals("0000")) {
                            JSONArray array=obj.getJSONArray("result");
                            if (array.length() > 0) {
                                //锁的状态
                                String lockStatus=array.getJSONObject(0).getString("lockStatus");

                                sendResult(lockStatus,callbackContext);
                                return;
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //未取得锁的状态时回传错误
                    sendResult(null,callbackContext);
                }
            });
        }else{
            // An unknown sub-command returns false, which Cordova reports to JavaScript as an
            // invalid action.
            return false;
        }
	      
	      // True only means the command was accepted; the outcome comes through the callback.
	      return true;
	     }
	     return false;
    }


    //回传结果
    private void sendResult(String message, CallbackContext callbackContext) {
        // Any null or empty result, including helper failures, becomes the same fixed error
        // message.
        if (message != null && message.length() > 0) {
          callbackContext.success(message);
        } else {
          callbackContext.error("Expected one non-empty string argument.");
        }
      }


}
