package JP.co.torvabex.mvc;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * リクエストに応じたコマンドオブジェクトを生成する
 *
 */
public interface HandlerFactory {

  /**
   * リクエストに関連付けられたコマンドオブジェクトを返す。
   *
   * @param request リクエストオブジェクト
   * @param context サーブレットコンテキスト
   */
  public CommandHandler getHandler(
      HttpServletRequest request, ServletContext context);

}
