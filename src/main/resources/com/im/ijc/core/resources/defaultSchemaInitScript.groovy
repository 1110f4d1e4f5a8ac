// Schema initialization script.
//
// This script runs each time the schema is opened. It is empty by default
// and does nothing. Add Groovy code below to prepare the schema for its
// users, for example to check settings or to log a message.
