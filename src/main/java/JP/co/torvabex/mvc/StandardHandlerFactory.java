/*
 * Builds a CommandHandler for each request from a command definition file under /WEB-INF/ that is
 * chosen by the remote user name. If the user's file is absent, it falls back to default.commands.
 * Any exception while loading is logged, and the handler is returned regardless.
 */
package JP.co.torvabex.mvc;

import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * リクエストされたユーザに応じた、コマンドオブジェクトを生成する
 *
 */
public class StandardHandlerFactory implements HandlerFactory {
  private static final String DEFAULT_COMMAND_FILE = "default.commands";

  // LOG4J
  private static Logger log = Logger.getLogger(HandlerFactory.class);

  /**
   * コンストラクタ
   */
  public StandardHandlerFactory() {
  }

  /**
   * リクエストに関連付けられたコマンドオブジェクトを返す。
   *
   * @param request リクエストオブジェクト
   * @param context サーブレットコンテキスト
   */
  public CommandHandler getHandler(
      HttpServletRequest request, ServletContext context) {
    CommandHandler handler = new CommandHandler();
    // For user alice this is /WEB-INF/alice.commands; with no authenticated user, getRemoteUser
    // gives null and StringBuffer appends the text null.
    String userCmdFile
        = new StringBuffer("/WEB-INF/")
              .append(request.getRemoteUser())
              .append(".commands").toString();
    try {
      // リクエストユーザに応じたコマンド定義ファイルを読込む
      InputStream in = context.getResourceAsStream(userCmdFile);
      // getResourceAsStream returns null for a missing resource, and only that case leads to the
      // default file.
      if (in == null) {
        userCmdFile = "/WEB-INF/" + DEFAULT_COMMAND_FILE;
        in = context.getResourceAsStream(userCmdFile);
      }
      log.debug(new StringBuffer("[").append(userCmdFile).append("]")
          .append("load").toString());

      // CommandHandlerオブジェクトに読み込んだコマンド定義ファイルを登録する
      handler.load(in);
      in.close();
    } catch (Exception e) {
      // エラーの場合はログに記録
      log.fatal(new StringBuffer("[").append(userCmdFile).append("]")
          .append(e.toString()).toString());
    }
    return handler;
  }

}
