/*
 * A SurfaceView that shows the camera preview. Its surface callback opens the camera when the
 * surface appears, sets JPEG picture parameters and a 90-degree orientation, and attaches the
 * preview to this holder. It starts the preview when the surface changes, and stops and releases
 * the camera when the surface goes away. destroy() does the same teardown from outside; both paths
 * null the fields, so whichever runs second skips work already done.
 */
package com.pritedex.locator.ar;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class CustomCameraView extends SurfaceView{
    SurfaceHolder previewHolder = getHolder();
    SurfaceHolder.Callback cb;
    Camera camera;       

    // Called via reflection so older platforms without this method still work
    protected void setDisplayOrientation(Camera camera, int angle)
    {
        Method setDisplayOrientationMethod;
        try
        {
            // getMethod throws when the method is absent; the empty catch turns that into no
            // rotation.
            setDisplayOrientationMethod = camera.getClass().getMethod("setDisplayOrientation", new Class[] { int.class } );
            if (setDisplayOrientationMethod != null)
                setDisplayOrientationMethod.invoke(camera, new Object[] { angle } );
        }
        catch (Exception e1)
        {
        }
    }    
    
    public CustomCameraView(Context context) {
        super(context);     
        // Push buffers is the surface type older platforms need for a camera preview.
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);       
        cb = new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            	camera = Camera.open();               
                
                Camera.Parameters p = camera.getParameters();            
                p.set("jpeg-quality", 100);
                p.setPictureFormat(PixelFormat.JPEG);   
                
                // Build.VERSION.SDK is a string, so it is parsed. From API 8 the display is
                // rotated directly; below that, rotation is requested through raw parameters.
                if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO)
                    setDisplayOrientation(camera, 90); 
                else		                      
                { 
		            if (CustomCameraView.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {		                    
		                p.set("orientation", "portrait");
		                p.set("rotation", 90); 
		            }
		            // Both orientation branches ask for 90 degrees of rotation; only the
		            // orientation value differs.
		            if (CustomCameraView.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){		                
		                p.set("orientation", "landscape");
		                p.set("rotation", 90);  
		            }
                }                
                
                // All parameter changes are applied in one call, after the branches.
                camera.setParameters(p);
                
                try {
                	camera.setPreviewDisplay(previewHolder);
                } catch (Throwable t) {}  
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {                
            	// Runs on every surface change, after surfaceCreated has opened the camera.
            	camera.startPreview();                
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {                
            	// The preview stops before the camera is released; the fields are nulled
            	// afterwards so a later destroy() finds nothing to free.
            	camera.stopPreview();
            	camera.release();
            	previewHolder.removeCallback(cb);
            	previewHolder=null;
            	camera=null;
            	cb=null;            	  
            }
        };
        previewHolder.addCallback(cb);               
    }    
    
    public void destroy() {    	    	
    	
    	if (this.previewHolder!=null && this.cb!=null)
    		this.previewHolder.removeCallback(cb);

    	if (this.camera!=null) {
    		this.camera.stopPreview();
    		this.camera.release();
    	}    	
    	
        this.cb = null;        
    	this.previewHolder = null;
    	this.camera = null;

    }
}
