package com.ZenmeZa.pws;

import com.ZenmeZa.accesscontrol.event.AccessRequest;
import com.ZenmeZa.accesscontrol.event.AccessResponse;
import com.ZenmeZa.error.UWIException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class AccessControlClient
{
    // Constructor
    public AccessControlClient(String address, int port, int retries) throws UWIException
    {
        // Save address of server to connect to
        mAddress = address;
        mPort = port;
        mRetries = retries;
    }

    public boolean getAuth(TranslatorParam data, String guid, String hostname) throws UWIException
    {
        boolean success = false;
        
        // Check the type of request
        if (data.getAction().equalsIgnoreCase("open") ||
            data.getAction().equalsIgnoreCase("toolbelt"))
        {
            success = createEntry(guid, data.getUserInfo(), hostname);
            
            // Set guid if successful
            if (success)   
            {
                data.setFormInstance(guid);
            }
        }
        else
        {
            // Send message to check for authorization ...
            success = checkEntry(data.getFormInstance(), data.getUserInfo());
        }
        
        return success;
    }

    public void releaseAuth(String guid) throws UWIException
    {
        AccessRequest request = null;
        Object response = null;
        
        // Create request object to send
        request = new AccessRequest(AccessRequest.RELEASE_AUTH);
        
        // Set parameters
        request.setParam("guid", guid);
        
        // Send request and let it throw any exceptions
        response = sendRequest(request, 0);
        
        // Check the response ...
        if (response instanceof AccessResponse)
        {
            // Cast response to the right type
            AccessResponse theResponse = (AccessResponse)response;
            
            if (!theResponse.isSuccess())
            {
                // Throw error if application failed
                throw new UWIException("Authorization release failed");
            }
        }
        else
        {
            throw new UWIException("Unknown response from access control server");
        }
    }
    
    private boolean checkEntry(String guid, String userInfo) throws UWIException
    {
        AccessRequest request = null;
        Object response = null;
        boolean success = false;
        
        // Create request object to send
        request = new AccessRequest(AccessRequest.GET_AUTH);

        // Set parameters
        request.setParam("userInfo", userInfo);
        request.setParam("guid", guid);
        
        // Send the request and let it throw any exceptions
        response = sendRequest(request, 0);
        
        // Check the response ...  
        if (response instanceof AccessResponse)
        {
            // Cast response to the right type
            AccessResponse theResponse = (AccessResponse)response;
            
            // Return the result ...
            success = theResponse.isSuccess();    
        }
        else
        {
            throw new UWIException("Unknown response from access control server");
        }
        
        return success;
    }
    
    private boolean createEntry(String guid, String userInfo, String hostname) throws UWIException
    {
        AccessRequest request = null;
        Object response = null;
        boolean success = false;
        
        // Create request object to send
        request = new AccessRequest(AccessRequest.CREATE_AUTH);
        
        // Set parameters
        request.setParam("guid", guid);
        request.setParam("userInfo", userInfo);
        request.setParam("hostName", hostname);
        
        // Send request and let it throw any exceptions
        response = sendRequest(request, 0);
        
        // Check the response ...
        if (response instanceof AccessResponse)
        {
            // Cast response to the right type
            AccessResponse theResponse = (AccessResponse)response;
            
            // Return the result ...
            success = theResponse.isSuccess();
        }
        else
        {
            throw new UWIException("Unknown response from access control server");
        }
        
        return success;
    }
    
    private Object sendRequest(Object request, int attempt) throws UWIException
    {
        Socket s = null;
        ObjectInputStream oIn = null;
        ObjectOutputStream oOut = null;
        Object response = null;
                
        try
        {
            // Open connection to server
            s = new Socket(mAddress, mPort);
    
            // Get streams from connection
            oOut = new ObjectOutputStream(s.getOutputStream());
            oIn = new ObjectInputStream(s.getInputStream());
    
            // Write the request
            oOut.writeObject(request);
    
            // Wait for the response
            response = oIn.readObject();
        }
        catch (UnknownHostException uhe)
        {
            throw new UWIException("Could not connect to server at " + mAddress + ":" + mPort);
        }
        catch (IOException ioe)
        {
            if (attempt < mRetries)
            {
                // Retry again ...
                response = sendRequest(request, attempt + 1);
            }
            else
            {
                // Give up once all retries are used
                throw new UWIException("Error creating socket connection to access control server.");
            }
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new UWIException(cnfe);
        }
        finally
        {
            try
            {
                // Close connections
                if (oOut != null)
                {
                    oOut.close();
                }
            }
            catch (IOException e)
            {
                throw new UWIException("Unable to close output stream", e);
            }
            try
            {
            	if (oIn != null)
            	{
            		oIn.close();
            	}
            }
            catch (IOException e)
            {
                throw new UWIException("Unable to close input stream", e);
            }
            try
            {
                if (s != null)
                {
                    s.close();
                }
            }
            catch (IOException e)
            {
                throw new UWIException("Unable to close socket", e);
            }
        }
    
        // Return the response
        return response;
    }

    // Members
    private String mAddress = null;
    private int mPort = 0;
    private int mRetries = 0;
}
