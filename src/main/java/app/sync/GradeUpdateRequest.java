/*
 * Sends a grade for a book as a POST whose form sets _method to PUT. It looks the book up in the
 * local database to pick the endpoint. If the book is missing, it returns PRODUCT_NOT_FOUND
 * without sending anything. For completed books the URL is built from a subscription path; for
 * other books it comes from ApiPaths.gradeSavePath. processResponse turns the HTTP status into a
 * result code.
 */
package app.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import app.db.BookDatabase;
import app.db.DatabaseHelper;
import app.bookshelf.ui.BookInfoSource;
import okhttp3.Response;
import app.net.EpubException;

public class GradeUpdateRequest extends AuthenticatedApiRequest
{

      private final String bookId;
      private final Context context;
      private final int gradePoint;

      GradeUpdateRequest(String bookId, int gradePoint, Context context)
      {
            this.bookId = bookId;
            this.context = context;
            this.gradePoint = gradePoint;
      }

      @Override
      protected int getTimeout()
      {
            return 6000;
      }

      @Override
      protected ApiResultCode processResponse(Response response, Object params[])
      {
            // 200 means SUCCESS and 400 means INPUT_VALIDATION_ERRORS; 409 and every other status
            // give PRODUCT_NOT_FOUND.
            switch(response.code())
            {
                  default:
                        return ApiResultCode.PRODUCT_NOT_FOUND;

                  case 200: 
                        return ApiResultCode.SUCCESS;

                  case 400: 
                        return ApiResultCode.INPUT_VALIDATION_ERRORS;

                  case 409: 
                        return ApiResultCode.PRODUCT_NOT_FOUND;
            }
      }

      public ApiResultCode submitGrade()
            throws EpubException
      {
            SQLiteDatabase database = new DatabaseHelper(context).getWritableDatabase();
            BookInfoSource bookinfosource = (new BookDatabase(context, database)).findBook(bookId);
            // The database is closed before any network call, so it is not held open during the
            // request.
            database.close();
            if(bookinfosource == null)
            {
                  return ApiResultCode.PRODUCT_NOT_FOUND;
            }
            String url;
            // Subscription books go to a host read from a string resource with "/api" prepended,
            // unless a run's store address already made the path absolute.
            if(bookinfosource.isCompleted())
            {
                  url = String.format(ApiClient.withBaseUrl("/subscription/books/%s/grade"), bookId);
                  if(!url.startsWith("http"))
                  {
                        url = context.getString(2131756213) + "/api" + url;
                  }
            }
            else
            {
                  url = String.format(ApiClient.withBaseUrl(ApiPaths.gradeSavePath), bookId);
            }
            // The form carries the book ID as uuid and the grade as a decimal string, for example
            // 4 becomes "4".
            Map map = new HashMap();
            map.put("_method", "PUT");
            map.put("uuid", bookId);
            map.put("gradePoint", String.valueOf(gradePoint));
            return post2(url, map, context);
      }
}
