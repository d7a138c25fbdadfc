/*
 * Sends a POST to the "email-preferences" path under the mailing base URL. The body is the given
 * MailingOptions serialized by the inherited Jackson mapper, and the reply is parsed back into
 * MailingOptions for the listener.
 */
package nl.daldevio.android.link.library.mailing;

import com.android.volley.Response;
import com.fasterxml.jackson.core.JsonProcessingException;

import nl.daldevio.android.link.library.base.connection.Connection;
import nl.daldevio.android.link.library.mailing.response.MailingOptions;

public class MailingOptionsUpdateRequest extends MailingRequest<MailingOptions>
{

    MailingOptions options = null;

    public MailingOptionsUpdateRequest( Connection connection, MailingOptions options, Response.Listener<MailingOptions> listener, Response.ErrorListener errorListener )
    {
        super( connection, Method.POST, MailingOptions.class, "", listener, errorListener );

        this.options = options;
    }

    @Override
    public byte[] getBody()
    {
        try
        {
            return mapper.writeValueAsBytes( options );
        }
        catch ( JsonProcessingException e )
        {
            e.printStackTrace();
        }

        // If serialization fails, the stack trace is printed and the body falls back to whatever
        // the superclass supplies.
        return super.getBody();

    }

    @Override
    public String getUrl()
    {
        return getBaseUrl() + "email-preferences";
    }
}
