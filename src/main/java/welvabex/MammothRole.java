package welvabex;

/**
 * The role of an agent on a connection: sender or receiver.
 */
public interface MammothRole {

   public static final int ROLE_ERR      = -1;
   public static final int ROLE_NONE      = 0;
   public static final int ROLE_SENDER    = 1;
   public static final int ROLE_RECEIVER  = 2;
   public static final int ROLE_ABORT     = 3;

   /**
    * Some agent's run method
    *
    * @param s a MammothSocket object, to hold socket details
    * @param t a MammothTelegram object, to send / read telegrams
    */
   void Run(MammothSocket s, MammothTelegram t);
}
