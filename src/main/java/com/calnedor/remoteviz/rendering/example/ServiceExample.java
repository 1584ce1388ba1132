/*
 * Starts the rendering service from the command line and keeps it running on the main thread. main
 * builds a ServiceSettings from the optional IP and port arguments and registers a
 * PrintingListener on the Service singleton before opening it. It then calls dispatch in a loop
 * for as long as the service reports that it is running, and the listener prints client and
 * render-area events to standard output.
 */
package com.calnedor.remoteviz.rendering.example;

import com.calnedor.remoteviz.rendering.Client;
import com.calnedor.remoteviz.rendering.NetworkPerformance;
import com.calnedor.remoteviz.rendering.RenderArea;
import com.calnedor.remoteviz.rendering.Service;
import com.calnedor.remoteviz.rendering.ServiceListener;
import com.calnedor.remoteviz.rendering.ServiceSettings;

/**
 * Opens the rendering service on the IP and port given on the command line (default
 * 127.0.0.1 8080), prints the service events and dispatches until the process is stopped.
 */
public class ServiceExample
{
    /**
     * Overrides four callbacks and prints one line for each; a disconnect or a disposal prints no
     * id, because those callbacks receive only a user id string.
     */
    static class PrintingListener extends ServiceListener
    {
        @Override
        public void onInitializedClient(Client client, NetworkPerformance performance)
        {
            System.out.println("client connected: " + client.getId());
        }

        @Override
        public void onDisconnectedClient(String userId)
        {
            System.out.println("client disconnected");
        }

        @Override
        public void onInstantiatedRenderArea(RenderArea renderArea)
        {
            System.out.println("render area created: " + renderArea.getId() + " " + renderArea.getWidth() + "x" + renderArea.getHeight());
        }

        @Override
        public void onDisposedRenderArea(String userId)
        {
            System.out.println("render area disposed");
        }
    }

    public static void main(String[] args)
    {
        ServiceSettings settings = new ServiceSettings();
        settings.setIP(args.length > 0 ? args[0] : "127.0.0.1");
        // Integer.parseInt throws NumberFormatException on a non-numeric second argument, which
        // ends the program before the service is opened.
        settings.setPort(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        Service service = Service.instance();
        service.addListener(new PrintingListener());
        // open reports failure by returning false rather than throwing, so the exit status 1 is
        // the only sign of it to a calling script.
        if (!service.open(settings))
        {
            System.err.println("cannot open the service on " + settings.getIP() + ":" + settings.getPort());
            System.exit(1);
        }
        System.out.println("service running on " + settings.getIP() + ":" + settings.getPort());
        // The main thread does nothing but dispatch, and the loop ends only when isRunning turns
        // false.
        while (service.isRunning())
            service.dispatch();
    }
}
