/*
 * Binds a server socket to the given port and loops accepting clients. Each socket goes to a new
 * Processor, whose processReq starts its own thread, so accepting resumes at once. A failure to
 * bind or accept exits the whole process.
 */
package com.selnolia.jload.proxy;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listener class listens for incoming client connections
 */


public class Listener implements Runnable {

   int listenPort;
   
   public Listener(int listenPort) {
      this.listenPort = listenPort;
   }
    
   public void run () {
      
      ServerSocket serverSocket = null;
      try {
         serverSocket = new ServerSocket(listenPort);
      } 
      catch (IOException e) {
         e.printStackTrace();
         System.exit(1);
         return;
      }

      // wait for client connections
      Socket clientSocket = null;
      while(true) {
         try {
            clientSocket = serverSocket.accept();
         } 
         catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
            return;
         }
         // Each connection needs a new Processor, since a Processor keeps its sockets and streams
         // in instance fields.
         Processor processor = new Processor();
         processor.processReq(clientSocket);
      }
   }
}
